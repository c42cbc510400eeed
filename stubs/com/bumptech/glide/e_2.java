/*
 * Stand-in for Glide 3's Glide class under its shrunk name ("e", renamed e_2 by the decompiler).
 * It hands on to com.bumptech.glide.Glide (glide 3.7.0): b(Context) = with(Context), and the
 * returned request: a(String) = load, a(b_2) = diskCacheStrategy, a(boolean) = skipMemoryCache,
 * a(d...) = transform, c() = crossFade, a(ImageView) = into.
 */
package com.bumptech.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.load.b.b_2;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.d;

public final class e_2 {

    private e_2() {
    }

    public static Manager b(Context context) {
        return new Manager(Glide.with(context));
    }

    /** RequestManager. */
    public static final class Manager {
        private final RequestManager manager;

        Manager(RequestManager manager) {
            this.manager = manager;
        }

        public Request a(String url) {
            return new Request(manager.load(url));
        }
    }

    /** DrawableRequestBuilder. */
    public static final class Request {
        private final DrawableRequestBuilder<String> request;

        Request(DrawableRequestBuilder<String> request) {
            this.request = request;
        }

        public Request a(b_2 strategy) {
            return new Request(request.diskCacheStrategy(DiskCacheStrategy.valueOf(strategy.name())));
        }

        public Request a(boolean skip) {
            return new Request(request.skipMemoryCache(skip));
        }

        public Request a(d... transformations) {
            return new Request(request.transform(transformations));
        }

        public Request c() {
            return new Request(request.crossFade());
        }

        public void a(ImageView view) {
            request.into(view);
        }
    }
}
