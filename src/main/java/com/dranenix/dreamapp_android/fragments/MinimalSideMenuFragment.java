/*
 * Shows InfoBase's side menu items in a ListView and passes taps and long presses, with the row's
 * position and item, to the host activity. onCreateView inflates the list, makes this fragment its
 * click listeners, then loads the rows and the theme colour; reloadData and applyTheme use
 * mListView and getActivity, so they work only after onCreateView while the fragment is attached.
 * onAttach requires the host to implement OnFragmentInteractionListener, and onDetach clears it so
 * later clicks do nothing.
 */
package com.dranenix.dreamapp_android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.adapter.MinimalSideMenuAdapter;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.SideMenuItem;

import java.util.ArrayList;

/**
 * The side menu: a row for each of the skin's side menu items.
 */
public class MinimalSideMenuFragment extends Fragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * A short press arrives as onSideMenuFragmentInteraction and a long press as
     * onSideMenuDeveloperMode, both with the list position and the adapter's item at it.
     */
    public interface OnFragmentInteractionListener {
        public void onSideMenuFragmentInteraction(int index, SideMenuItem item);
        public void onSideMenuDeveloperMode(int index, SideMenuItem item);
    }

    private OnFragmentInteractionListener mListener;
    private ListView mListView = null;
    private MinimalSideMenuAdapter mAdapter = null;

    public MinimalSideMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root view must itself be a ListView, or this cast throws.
        mListView = (ListView) inflater.inflate(R.layout.fragment_minimal_side_menu, container, false);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        reloadData();
        applyTheme();
        return mListView;
    }

    public void reloadData() {
        ArrayList<SideMenuItem> items = InfoBase.sharedInstance(getActivity().getApplicationContext()).sideMenuItems();
        // A null list from InfoBase shows an empty menu.
        if (items == null) {
            items = new ArrayList<SideMenuItem>();
        }
        // A fresh adapter shows the list InfoBase returns now; notifyDataChanged, by contrast,
        // only redraws rows from the list the current adapter already holds.
        mAdapter = new MinimalSideMenuAdapter(getActivity(), R.layout.minimal_sidemenu_row, items);
        mListView.setAdapter(mAdapter);
    }

    public void notifyDataChanged() {
        // The adapter is null until onCreateView has run reloadData.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void applyTheme() {
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for text it cannot parse.
        mListView.setBackgroundColor(Color.parseColor(InfoBase.sharedInstance(getActivity().getApplicationContext()).themeColor()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity's name so a host that lacks the interface fails at attach
            // time with a clear message.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is null after onDetach, so a click then is ignored.
        if (mListener != null) {
            mListener.onSideMenuFragmentInteraction(position, mAdapter.getItem(position));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            mListener.onSideMenuDeveloperMode(position, mAdapter.getItem(position));
        }
        // Returning true marks the long press as handled, so the list does not also report it as a
        // click.
        return true;
    }
}
