/*
 * Holds one inflated row view and caches lookups of its child views. get either inflates a new row
 * and tags the view with its holder, or reads the holder back from a recycled view's tag. Callers
 * then fill the children through findView, setText and setImage, which return the holder so calls
 * can chain.
 */
package com.dalrario.baselib.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalrario.baselib.transform.RoundedCornerTransform;

public class ViewHolder {
    private Context context;
    private View convertView;
    private int position;
    private SparseArray<View> views;

    public ViewHolder(Context context, ViewGroup viewGroup, int layoutId, int position) {
        this.context = context;
        this.position = position;
        this.views = new SparseArray<>();
        // attachToRoot is false, so the parent only supplies layout parameters and the list
        // attaches the returned view itself.
        this.convertView = LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
        // The tag is how get finds this holder again when the view comes back for reuse.
        this.convertView.setTag(this);
    }

    public static ViewHolder get(Context context, View view, ViewGroup viewGroup, int layoutId, int position) {
        if (view == null) {
            return new ViewHolder(context, viewGroup, layoutId, position);
        }
        // A non-null view must carry a ViewHolder tag, as views built by this class do; any other
        // tag fails the cast.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.position = position;
        return viewHolder;
    }

    public View getConvertView() {
        return this.convertView;
    }

    public <T extends View> T findView(int viewId) {
        // Each id is looked up in the row once and then cached. A missing id is stored as null, so
        // it is looked up again on later calls.
        View view = this.views.get(viewId);
        if (view == null) {
            view = this.convertView.findViewById(viewId);
            this.views.put(viewId, view);
        }
        // The cast is unchecked, so asking for the wrong view type throws ClassCastException where
        // the caller assigns the result.
        return (T) view;
    }

    public ViewHolder setText(int viewId, String text) {
        ((TextView) findView(viewId)).setText(text);
        return this;
    }

    /**
     * A null rounded throws on unboxing. When it is true, corners are rounded with a radius of 5
     * scaled by density.
     */
    public ViewHolder setImage(int viewId, String url, Boolean rounded) {
        ImageView imageView = findView(viewId);
        if (rounded) {
            Glide.with(this.context).load(url).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).transform(new RoundedCornerTransform(this.context, 5)).crossFade().into(imageView);
        } else {
            Glide.with(this.context).load(url).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).crossFade().into(imageView);
        }
        return this;
    }
}
