/*
 * Shows downloadable resources as a two-level list whose groups are all expanded. Group titles
 * come from the hosting ResourceManageActivity's categories, and the group at each position takes
 * its children from the same position in getDownloadGroups; both lists are read once in onCreate.
 * Rows are drawn straight from the FileInfo objects that ResourceDownloadUtil mutates, so
 * refresh() only needs notifyDataSetChanged. Tapping a row's icon starts the activation and
 * download flow, while clicks on the row itself are consumed.
 */
package com.raldelio.yiguanmap.activity.resource;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.download.FileInfo;

import java.util.List;
import java.util.Map;

public class ResourceListFragment extends ResourceFragment {
    /**
     * groups and childLists are parallel: childLists at index i holds the files of group i, and
     * each group map supplies its title under "Name".
     */
    private List<Map<String, String>> groups; // 组列表
    private List<List<FileInfo>> childLists;
    private ResourceListAdapter adapter;

    @Override
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs in onCreate so that both lists are set before onCreateView reads groups.size(). The
     * cast requires the fragment to be hosted by ResourceManageActivity.
     */
    private void loadData() {
        ResourceManageActivity activity = (ResourceManageActivity) getActivity();
        groups = activity.getCategories();
        childLists = activity.getDownloadGroups();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_resource_list, container, false);

        ExpandableListView listView = (ExpandableListView) root.findViewById(R.id.elv_resource);
        adapter = new ResourceListAdapter();
        listView.setAdapter(adapter);

        // 展开所有组
        for (int i = 0; i < groups.size(); i++) {
            // Expanding happens once, after setAdapter, because expandGroup relies on the
            // adapter's groups.
            listView.expandGroup(i);
        }

        // 拦截子项点击
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning true consumes the click, so the list does no default handling and a
                // download starts only from the icon.
                return true;
            }
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取组列表
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 适配器
     */
    private class ResourceListAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childLists.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // getGroup, getChild and the id methods return placeholders; views are built by
            // position directly from groups and childLists instead.
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled view carries its holder in its tag, so findViewById runs only when a row
            // is first inflated.
            GroupViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_list_resource_title, null);
                holder = new GroupViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.arrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            holder.title.setText(groups.get(groupPosition).get("Name"));
            // 根据组是否展开显示不同的箭头图标
            if (isExpanded) {
                holder.arrow.setBackgroundResource(R.drawable.ic_arrow_up);
            } else {
                holder.arrow.setBackgroundResource(R.drawable.ic_arrow_down);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder = null;
            final FileInfo fileInfo = childLists.get(groupPosition).get(childPosition);
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_list_resource_title_sub, null);
                holder = new ChildViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.size = (TextView) convertView.findViewById(R.id.tv_download_size);
                holder.state = (TextView) convertView.findViewById(R.id.tv_download_state);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_download);
                holder.bottomView = convertView.findViewById(R.id.view_bottom);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            holder.title.setText(fileInfo.name);
            holder.size.setText(fileInfo.size);
            holder.state.setText(getStateText(fileInfo));
            // The icon is clickable only in state 0. The listener is set again on every bind
            // because a recycled row may now show a different file.
            holder.icon.setEnabled(fileInfo.state == 0);
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 开始下载（先检查激活）
                    ResourceDownloadUtil.checkRegistrationAndDownload(getActivity(), fileInfo);
                }
            });
            // The bottom view shows only under a group's last child, closing off that group
            // visually.
            if (isLastChild) {
                holder.bottomView.setVisibility(View.VISIBLE);
            } else {
                holder.bottomView.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    private static class GroupViewHolder {
        private TextView title;
        private ImageView arrow;
    }

    private static class ChildViewHolder {
        private TextView title;
        private TextView size;
        private TextView state;
        private ImageView icon;
        private View bottomView;
    }

    /**
     * Maps the state codes set by ResourceDownloadUtil to labels. State 4 (stopped by the user)
     * and state 5 (a partial download restored from the database) both read as paused, and any
     * unlisted code gets the error label.
     */
    public static String getStateText(FileInfo fileInfo) {
        String stateText = "";
        if (fileInfo.state == 0) {
            stateText = "未下载";
        } else if (fileInfo.state == 1) {
            stateText = "准备下载";
        } else if (fileInfo.state == 2) {
            stateText = "下载中";
        } else if (fileInfo.state == 3) {
            stateText = "已下载";
        } else if (fileInfo.state == 4 || fileInfo.state == 5) {
            stateText = "已暂停";
        } else if (fileInfo.state == 6) {
            stateText = "正在解压缩";
        } else {
            stateText = "未知错误";
        }
        return stateText;
    }

    private void stopTask(FileInfo fileInfo) {
        // 停止任务...
        ResourceDownloadUtil.stopDownload(getActivity(), fileInfo);
    }
}
