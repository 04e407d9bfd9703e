/*
 * Works like a list fragment for a grid. The adapter is held in a field and applied when the view
 * is created, and the grid reference is dropped with the view. Item clicks go to onGridItemClick,
 * which does nothing unless a subclass overrides it.
 */
package com.briritro.framecapture;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

/**
 * A fragment whose view holds a GridView with the id @android:id/list. The adapter may be set
 * before the view exists; it is applied once the grid is found.
 */
public class GridFragment extends Fragment {

    private ListAdapter mAdapter;
    private GridView mGridView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain a GridView with this id, or the next line throws.
        mGridView = view.findViewById(android.R.id.list);
        mGridView.setAdapter(mAdapter);
        mGridView.setEmptyView(view.findViewById(android.R.id.empty));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onGridItemClick((GridView) parent, v, position, id);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a later setListAdapter only stores the adapter instead of touching a
        // destroyed view.
        mGridView = null;
        super.onDestroyView();
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mGridView != null)
            mGridView.setAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public GridView getGridView() {
        return mGridView;
    }

    public void onGridItemClick(GridView g, View v, int position, long id) {
    }
}
