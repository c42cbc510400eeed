/*
 * A fragment that shows one continent as a grid of flags, each with its name and image. It reads
 * the continent name and a data path from its arguments when it is created, and gets the list from
 * GeneralUtils.loadFlagList each time it builds its view.
 */
package com.raldelio.yiguanmap.ar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dalrario.baselib.adapter.BaseListAdapter;
import com.dalrario.baselib.adapter.ViewHolder;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.model.FlagInfo;
import com.raldelio.yiguanmap.util.GeneralUtils;

/**
 * One continent's page of FlagActivity: the flags data.csv lists for "ContinentName" under "Path".
 */
public class ContinentFragment extends Fragment {
    private String continentName;
    private String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment needs an arguments bundle, so a fragment created without setArguments fails
        // here. A missing key gives null.
        continentName = getArguments().getString("ContinentName");
        path = getArguments().getString("Path");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_continent, container, false);
        GridView gridView = (GridView) view.findViewById(R.id.gv_flags);
        // The list is loaded again for each new view, for example after the fragment comes back
        // from the back stack.
        gridView.setAdapter(new BaseListAdapter<FlagInfo>(getActivity(),
                GeneralUtils.loadFlagList(getActivity(), continentName, path), R.layout.item_flag) {
            @Override
            public void convert(ViewHolder viewHolder, FlagInfo flagInfo) {
                viewHolder.setText(R.id.tv_flag_name, flagInfo.name);
                viewHolder.setImage(R.id.iv_flag, flagInfo.imagePath, true);
            }
        });
        return view;
    }
}
