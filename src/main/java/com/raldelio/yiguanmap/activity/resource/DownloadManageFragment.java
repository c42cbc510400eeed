/*
 * Shows the activity's resources in two fixed, always-expanded groups: unfinished downloads and
 * finished ones. loadDownloads flattens the activity's per-chapter lists into childItems, whose
 * entries line up with the group headers that onCreate builds. The activity calls refresh whenever
 * a broadcast changes a FileInfo; refresh rebuilds the lists and redraws the rows. Each row offers
 * pause, start or delete actions through ResourceDownloadUtil.
 */
package com.raldelio.yiguanmap.activity.resource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.download.FileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载管理Fragment
 */

public class DownloadManageFragment extends ResourceFragment {

    /**
     * Group headers, two maps added in onCreate; only the "Name" entry is read, by getGroupView.
     */
    private List<Map<String, String>> groups = new ArrayList<>();
    /**
     * Index 0 holds unfinished items and index 1 holds finished ones, parallel to groups; the
     * adapter indexes both lists with the same groupPosition.
     */
    private List<List<FileInfo>> childItems = new ArrayList<>();
    private DownloadListAdapter adapter;

    /**
     * Clears first because refresh calls this again. For example, items with states [0, 2, 3, 5]
     * give unfinished [2, 5] and finished [3]; state 0 is left out of both groups.
     */
    private void loadDownloads() {
        childItems.clear();
        // The FileInfo objects are shared with the activity, so state changes made by its receiver
        // show up here after a refresh.
        List<List<FileInfo>> groupChild = ((ResourceManageActivity) getActivity()).getDownloadGroups();
        List<FileInfo> downloadingChild = new ArrayList<>();
        List<FileInfo> downloadChild = new ArrayList<>();
        for (List<FileInfo> children : groupChild) {
            for (FileInfo fileInfo : children) {
                if (fileInfo.state == 0 || fileInfo.state == 3) {
                    if (fileInfo.state == 3) {
                        downloadChild.add(fileInfo);
                    }
                } else {
                    downloadingChild.add(fileInfo);
                }
            }
        }
        childItems.add(downloadingChild);
        childItems.add(downloadChild);
    }

    /**
     * Maps a state code to a row label; only states 2, 4 and 5 append the percent, for example
     * "下载中 42%". Any other code, including the -1 the activity sets on a download error, falls to
     * the last branch.
     */
    public static String getStatusText(FileInfo fileInfo) {
        if (fileInfo.state == 0) {
            //未下载
            return "未下载";
        } else if (fileInfo.state == 1) {
            //准备下载
            return "准备下载";
        } else if (fileInfo.state == 2) {
            return "下载中 " + fileInfo.percent + "%";
        } else if (fileInfo.state == 3) {
            return "完成";
        } else if (fileInfo.state == 4 || fileInfo.state == 5) {
            return "已暂停 " + fileInfo.percent + "%";
        } else if (fileInfo.state == 6) {
            return "正在解压缩";
        } else {
            return "未知错误";
        }
    }

    /**
     * View holders are stored as view tags so that recycled rows skip findViewById.
     */
    private static class DownloadingItemHolder {
        private TextView nameView;
        private TextView sizeView;
        private TextView stateView;
        private ProgressBar progressBar;
        private ImageView actionView;
    }

    private static class EndItemHolder {
        private TextView nameView;
        private ImageView deleteView;
    }

    private static class TitleHolder {
        private TextView titleView;
    }

    /**
     * Called by the activity's refreshFragments; it uses adapter, so it depends on onCreateView
     * having run.
     */
    @Override
    public void refresh() {
        loadDownloads();
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download_manage, container, false);
        ExpandableListView elvDownload = (ExpandableListView) v.findViewById(R.id.elv_download);
        adapter = new DownloadListAdapter();
        elvDownload.setAdapter(adapter);
        elvDownload.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // Returning true consumes the click, so the headers cannot be collapsed by
                // tapping.
                return true;
            }
        });
        // groups is filled in onCreate(), so this loop expands groups only if onCreate() has already run.
        for (int i = 0; i < groups.size(); i++) {
            elvDownload.expandGroup(i);
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, String> group = new HashMap<>();
        group.put("ID", "0");
        group.put("Name", "正在下载");
        groups.add(group);
        group = new HashMap<>();
        group.put("ID", "1");
        group.put("Name", "下载完成");
        groups.add(group);
        loadDownloads();
    }

    private class DownloadListAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Relies on childItems having one list per header; loadDownloads always adds exactly
            // two.
            return childItems.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns null and 0 because the row views read groups and childItems directly instead
            // of going through these lookups.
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
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
            TitleHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_list_download_title, null);
                holder = new TitleHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (TitleHolder) convertView.getTag();
            }
            holder.titleView.setText(groups.get(groupPosition).get("Name"));
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
            final FileInfo fileInfo = childItems.get(groupPosition).get(childPosition);
            DownloadingItemHolder downloadingHolder = null;
            EndItemHolder endHolder = null;
            // The type comes from the item's current state, not from its group: a state-3 item
            // gives type 1 and the finished-row layout.
            int type = getChildType(groupPosition, childPosition);
            if (convertView == null) {
                if (type == 0) {
                    convertView = View.inflate(getActivity(), R.layout.item_list_download_ing, null);
                    downloadingHolder = new DownloadingItemHolder();
                    downloadingHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                    downloadingHolder.sizeView = (TextView) convertView.findViewById(R.id.tv_download_size);
                    downloadingHolder.stateView = (TextView) convertView.findViewById(R.id.tv_download_state);
                    downloadingHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_download);
                    downloadingHolder.actionView = (ImageView) convertView.findViewById(R.id.iv_download);
                    convertView.setTag(downloadingHolder);
                } else {
                    convertView = View.inflate(getActivity(), R.layout.item_list_download_end, null);
                    endHolder = new EndItemHolder();
                    endHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                    endHolder.deleteView = (ImageView) convertView.findViewById(R.id.iv_delete);
                    convertView.setTag(endHolder);
                }
            } else {
                if (type == 0) {
                    downloadingHolder = (DownloadingItemHolder) convertView.getTag();
                } else {
                    endHolder = (EndItemHolder) convertView.getTag();
                }
            }
            if (type == 0) {
                downloadingHolder.nameView.setText(fileInfo.name);
                downloadingHolder.sizeView.setText(fileInfo.size);
                downloadingHolder.stateView.setText(getStatusText(fileInfo));
                downloadingHolder.progressBar.setProgress(fileInfo.percent);
                // A downloading row gets a pause icon that calls stopDownload; other rows get a
                // start icon that starts the download again.
                if (fileInfo.state == 2) {
                    downloadingHolder.actionView.setImageResource(R.drawable.ic_item_download_pause);
                    downloadingHolder.actionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ResourceDownloadUtil.stopDownload(getActivity(), fileInfo);
                        }
                    });
                } else {
                    downloadingHolder.actionView.setImageResource(R.drawable.ic_item_download_enable);
                    downloadingHolder.actionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // State 6 only shows a toast, so no download starts while the archive
                            // is being extracted.
                            if (fileInfo.state == 6) {
                                Toast.makeText(getActivity(), "正在解压缩……", Toast.LENGTH_SHORT).show();
                            } else {
                                ResourceDownloadUtil.checkRegistrationAndDownload(getActivity(), fileInfo);
                            }
                        }
                    });
                }
                downloadingHolder.nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike the other listeners, this reads the item again by position when
                        // clicked, instead of using the fileInfo captured at bind time.
                        FileInfo clickedInfo = childItems.get(groupPosition).get(childPosition);
                        showDownloadDialog(getActivity(), clickedInfo);
                    }
                });
            } else {
                endHolder.nameView.setText(fileInfo.name);
                endHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion goes through a confirmation dialog that cannot be cancelled by
                        // touching outside it; only "是" calls deleteResource.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("提示").setCancelable(false).setMessage("确认要删除吗？")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.dismiss();
                                        ResourceDownloadUtil.deleteResource(getActivity(), fileInfo);
                                    }
                                })
                                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                    }
                });
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not selectable; all interaction goes through the name, action and delete
            // views inside them.
            return false;
        }

        @Override
        public int getChildTypeCount() {
            // Two types, matching the two child layouts, so the list keeps a separate recycle pool
            // for each.
            return 2;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            if (childItems.get(groupPosition).get(childPosition).state == 3) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Opens a bottom-anchored dialog as wide as the display, with a transparent window background
     * and a custom animation; the window attributes are changed after show(). Unlike the
     * finished-row delete icon, its delete button removes the resource without asking for
     * confirmation.
     */
    private void showDownloadDialog(Context context, final FileInfo fileInfo) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_download_item, null);
        final Dialog dialog = new Dialog(context, R.style.customDlg);
        dialog.setContentView(contentView);
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.mypopwindow_anim_style);
        Display display = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = display.getWidth();
        window.setAttributes(lp);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.btn_download_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Uses getActivity() rather than the context parameter, which is used only to
                // inflate the layout.
                ResourceDownloadUtil.deleteResource(getActivity(), fileInfo);
            }
        });
    }
}
