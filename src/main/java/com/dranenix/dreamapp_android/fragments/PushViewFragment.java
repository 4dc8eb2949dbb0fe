/*
 * Shows one push message with its title, body, optional time, optional image, optional redirect
 * button and a blurred backdrop. The host supplies the data through setPushData or setPushItem
 * before the view is created, along with an optional blurred bitmap and the noPadding flag.
 * onCreateView reads all of these once, through processPushData. The attached activity must
 * implement the listener. Closing and redirecting both slide the content frame away and then
 * report "close", or "redirect" with a built URL.
 */
package com.dranenix.dreamapp_android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.animation.CLAnimationHelper;
import com.renvetra.imageview.CLImageView;
import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.PushItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PushViewFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PushViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PushViewFragment extends Fragment {
    public interface OnFragmentInteractionListener {
        public void onPushViewFragmentInteraction(String action, String url);
    }

    /**
     * These are the values of the public fragment_status, which starts active. Only
     * dismissPushViewFragment changes it.
     */
    public static int STATUS_ACTIVE = 0;
    public static int STATUS_DISMISSING = 1;
    public int fragment_status = STATUS_ACTIVE;

    private OnFragmentInteractionListener mListener;
    private FrameLayout _containerFrame;
    private Button _redirectButton;
    private TextView _titleTextView, _titleBarTextView, _contentTextView, _dateTimeTextView;
    private CLImageView _pushImageView;
    private ImageButton _closeButton;
    private ImageView _blurBackground;

    // push data
    private JSONObject _pushData = null;

    /**
     * setBlurredBackground recycles the previous bitmap before replacing it, so a bitmap passed in
     * earlier must not be drawn again.
     */
    private Bitmap _blurBackgroundBitmap;

    public View _view = null;
    /**
     * processPushData fills these from the push JSON. _doRedirect decides whether the redirect
     * button stays visible, and _IDN is the id used to build the redirect URL.
     */
    private boolean _doRedirect = false;
    private boolean _isTest = false;
    private int _IDN = 0;
    /**
     * Read only in onCreateView, so it must be set before the view exists. When true, the content
     * frame fills its parent with zero margins.
     */
    public boolean noPadding = false;

    /**
     * Creates a new instance of this fragment with an empty argument bundle.
     * The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PushViewFragment.
     */
    public static PushViewFragment newInstance(String param1, String param2) {
        PushViewFragment fragment = new PushViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PushViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_push_view, container, false);
        _containerFrame = (FrameLayout) _view.findViewById(R.id.pf_frame_container);
        _pushImageView = (CLImageView) _view.findViewById(R.id.push_image_view);
        _titleTextView = (TextView) _view.findViewById(R.id.push_title);
        _titleBarTextView = (TextView) _view.findViewById(R.id.push_title_textview);
        _contentTextView = (TextView) _view.findViewById(R.id.push_content);
        _dateTimeTextView = (TextView) _view.findViewById(R.id.time_text_view);
        _closeButton = (ImageButton) _view.findViewById(R.id.pf_close_button);
        // Does nothing unless a listener is attached, that is, between onAttach and onDetach.
        _closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    dismissPushViewFragment();
                }
            }
        });

        _redirectButton = (Button) _view.findViewById(R.id.pf_redirect_button);
        // Waits for the frame's slide-away, then builds the URL from _IDN and hands it to the
        // listener with the "redirect" action.
        _redirectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    CLAnimationHelper helper = new CLAnimationHelper();
                    helper.popAwayToBottom(_containerFrame, new CLAnimationHelper.CLAnimationDoneBlock() {
                        @Override
                        public void animDone() {
                            InfoBase ib = InfoBase.sharedInstance(getActivity().getApplicationContext());
                            String url = ib.createRedirectURL(_IDN);
                            mListener.onPushViewFragmentInteraction("redirect", url);
                            return;
                        }
                    });
                }
            }
        });

        _blurBackground = (ImageView) _view.findViewById(R.id.pv_blur_background);
        // Replaces the frame's XML layout params, dropping their margins.
        if (noPadding) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            _containerFrame.setLayoutParams(params);
        }

        processPushData();
        return _view;
    }

    public void dismissPushViewFragment() {
        // The status changes at once, but the "close" report waits until the frame has slid away,
        // and it is skipped if the listener is gone by then.
        this.fragment_status = STATUS_DISMISSING;
        CLAnimationHelper helper = new CLAnimationHelper();
        helper.popAwayToBottom(_containerFrame, new CLAnimationHelper.CLAnimationDoneBlock() {
            @Override
            public void animDone() {
                if (mListener != null)
                    mListener.onPushViewFragmentInteraction("close", null);
            }
        });
    }

    /**
     * Only stores the bitmap. It reaches the screen when processPushData next runs.
     */
    public void setBlurredBackground(Bitmap blurred) {
        if (_blurBackgroundBitmap != null) {
            _blurBackgroundBitmap.recycle();
        }
        _blurBackgroundBitmap = blurred;
    }

    private void updateBlurredBackground(Bitmap blurred) {
        if (_view != null) {
            _blurBackgroundBitmap = blurred;
            if (_blurBackground != null) {
                _blurBackground.setImageBitmap(_blurBackgroundBitmap);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails on attach with a message naming the activity, rather than later on
            // the first tap.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setPushData(JSONObject pushData) {
        _pushData = pushData;
    }
    public void setPushItem(PushItem pushItem) {
        // As with setPushData, this takes effect only when processPushData next runs.
        _pushData = pushItem.getJSON();
    }
    public void processPushData() {
        CLAnimationHelper helper = new CLAnimationHelper();
        helper.popFromBottom(_containerFrame, null);
        if (_blurBackgroundBitmap != null) {
            _blurBackground.setImageBitmap(_blurBackgroundBitmap);
        }
        if (_pushData != null) {
            String titleString = null;
            String contentString = null;
            String imageURL = null;
            String imagePath = null;
            String regtime = null;
            InfoBase ib = InfoBase.sharedInstance(this.getActivity().getApplicationContext());

            // Each lookup throws JSONException when its key is missing or has the wrong type, and
            // every lookup after it is skipped. Those strings then stay null, so the views below
            // show empty text, a hidden date and no image. The test flag and the time are checked
            // with has first, so they are optional.
            try {
                titleString = _pushData.getString(PushItem.KEY_TITLE);
                contentString = _pushData.getString(PushItem.KEY_CONTENT);
                imagePath = _pushData.getString(PushItem.KEY_IMAGE_FILE);
                // Built from the API URL, "media/" and the file name. It is loaded only when the
                // file name is non-empty.
                imageURL = ib.apiURL() + "media/" + imagePath;
                _doRedirect = _pushData.getBoolean(PushItem.KEY_REDIRECT_FLAG);

                if (_pushData.has(PushItem.KEY_TEST_FLAG))
                {
                    _isTest = _pushData.getBoolean(PushItem.KEY_TEST_FLAG);
                } else {
                    _isTest = false;
                }

                if (_pushData.has(PushItem.KEY_REGTIME)) {
                    regtime = _pushData.getString(PushItem.KEY_REGTIME);
                }else{
                    regtime = null;
                }

                _IDN = _pushData.getInt(PushItem.KEY_IDN);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (titleString != null) {
                _titleTextView.setText(titleString);
                _titleBarTextView.setText(titleString);
            } else {
                _titleTextView.setText("");
                _titleBarTextView.setText("");
            }
            if (contentString != null) {
                _contentTextView.setText(contentString);
            } else {
                _contentTextView.setText("");
            }
            if (regtime == null) {
                _dateTimeTextView.setVisibility(View.GONE);
            } else {
                _dateTimeTextView.setText(regtime);
                _dateTimeTextView.setVisibility(View.VISIBLE);
            }

            if (imagePath != null && imagePath.length() > 0) {
                _pushImageView.loadImageURL(imageURL, false);
                // On a failed load, the callback gives the image view a 10-pixel minimum height.
                _pushImageView._callback = _imageViewCallback;
            }
            if (!_doRedirect) {
                _redirectButton.setVisibility(View.GONE);
            }

            // Theme color
            int themeColor = Color.parseColor(InfoBase.sharedInstance(this.getActivity().getApplicationContext()).themeColor());
            _view.findViewById(R.id.pf_title_bar).setBackgroundColor(themeColor);
            _view.findViewById(R.id.pf_redirect_button).setBackgroundColor(themeColor);

            try {
                // Reports the push as shown, passing its id in string form. A missing id is only
                // printed.
                InfoBase.sharedInstance(this.getActivity().getApplicationContext()).pushContent(_pushData.getString(PushItem.KEY_IDN));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private CLImageView.CLImageViewCallback _imageViewCallback = new CLImageView.CLImageViewCallback() {
        @Override
        public void imageViewDidLoad(Bitmap image) {
            return;
        }

        @Override
        public void imageViewDidFailToLoad(String reason) {
            _pushImageView.setMinimumHeight(10);
            return;
        }
    };
}
