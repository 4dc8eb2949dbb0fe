/*
 * Shows the stored push messages in a list that slides up from the bottom when the view is
 * created. On dismissal it slides away and then tells its delegate to return home. Creating the
 * fragment marks every push as read and loads the list from disk through the shared manager. A row
 * tap asks the delegate to show that push's detail. A row's redirect button hands the push's
 * numeric id to the delegate and then dismisses the list.
 */
package com.dranenix.dreamapp_android.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.animation.CLAnimationHelper;
import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.adapter.MinimalPushListAdapter;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.PushItem;
import com.dranenix.dreamapp_android.infobase.PushListManager;

import java.util.ArrayList;

public class MinimalPushList extends Fragment implements AbsListView.OnItemClickListener {
    public interface MinimalPushListDelegate {

        public void returnHome();
        public void showPushDetail(PushItem pushItem);
        public void onDoRedirect(int idn);
    }
    /**
     * The host sets this. Row taps and the return home are skipped while it is null.
     */
    public MinimalPushListDelegate delegate;

    private static Context _context;
    private ImageButton _homeButton;

    private AbsListView mListView = null;
    private ArrayList<PushItem> _items = null;
    private MinimalPushListAdapter mAdapter;
    private View view;
    private PushListManager pushListMgr;

    public MinimalPushList() {
        // Required empty public constructor
    }
    private View.OnClickListener onHomeButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissPushList();
        }
    };
    /**
     * Receives redirect taps from the adapter by row position. The id is stored as a string and
     * parsed here, so a non-numeric id throws NumberFormatException before the delegate is
     * reached.
     */
    private MinimalPushListAdapter.MinimalPushListAdapterDelegate adapterDelegate = new MinimalPushListAdapter.MinimalPushListAdapterDelegate() {
        @Override
        public void doRedirectButton(int row) {
            PushItem item = mAdapter.getItem(row);
            int key_idn = Integer.parseInt((String) item.get(PushItem.KEY_IDN));
            delegate.onDoRedirect(key_idn);
            dismissPushList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = getActivity().getApplicationContext();

        pushListMgr = PushListManager.sharedInstance(_context);
        pushListMgr.markAsAllRead();
        pushListMgr.loadPushListFromDisk();
        // _items refers to the list object the manager holds at this moment, and reloadData copies
        // it into each new adapter.
        _items = pushListMgr.currentPushList;
    }

    /**
     * Needs the root view stored by onCreateView, which is why it is first called from there after
     * inflation.
     */
    public void reloadData() {
        // Each adapter holds its own copy, so clearing the old one leaves the manager's push list whole.
        if (mAdapter == null) {
            mAdapter = new MinimalPushListAdapter(getActivity(), R.layout.fragment_minimal_push_list, new ArrayList<PushItem>(_items));
        }else{
            mAdapter.clear();
            mAdapter = new MinimalPushListAdapter(getActivity(), R.layout.fragment_minimal_push_list, new ArrayList<PushItem>(_items));
        }
        mAdapter.delegate = adapterDelegate;

        // The list view is looked up and given its click listener only once per view.
        // onDestroyView nulls it so that a recreated layout is bound again.
        if (mListView == null) {
            mListView = (AbsListView) view.findViewById(R.id.abs_push_list);
            mListView.setOnItemClickListener(this);
        }
        mListView.setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_minimal_push_list, container, false);

        CLAnimationHelper helper = new CLAnimationHelper();
        // The list is filled before the slide-in starts, so it is populated when it appears. The
        // completion block does nothing.
        reloadData();
        helper.popFromBottom(view, new CLAnimationHelper.CLAnimationDoneBlock() {
            @Override
            public void animDone() {

            }
        });

        _homeButton = (ImageButton)view.findViewById(R.id.mpl_returnhome);
        _homeButton.setOnClickListener(onHomeButton);

        // Color.parseColor throws IllegalArgumentException for a theme color string it cannot
        // parse.
        view.setBackgroundColor(Color.parseColor(InfoBase.sharedInstance(_context).themeColor()));
        return view;
    }

    @Override
    public void onDestroyView() {
        _homeButton.setOnClickListener(null);
        // The next reloadData, after onCreateView, then fetches the list view from the new layout
        // instead of keeping the destroyed one.
        mListView = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("MinimalPushList", "pos" + position);
        PushItem item = mAdapter.getItem(position);
        if (delegate != null) {
            delegate.showPushDetail(item);
        }
    }

    public void dismissPushList() {
        CLAnimationHelper helper = new CLAnimationHelper();
        // The delegate is called only when the slide-away finishes, so the list stays on screen
        // until then.
        helper.popAwayToBottom(view, new CLAnimationHelper.CLAnimationDoneBlock() {
            @Override
            public void animDone() {
                if ( delegate != null ) {
                    delegate.returnHome();
                }
            }
        });
    }
}
