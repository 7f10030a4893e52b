/*
 * Wraps Glide and Picasso calls that load an image from a URL string into an ImageView, with
 * fallback drawables for failure. The Glide variants with a fallback image skip the disk cache.
 * The avatar variant and the Picasso variants leave caching at the library defaults.
 */
package com.renrivia.guguche_pe.utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renrivia.guguche_pe.R;
import com.squareup.picasso.Picasso;

/**
 * 加载图片工具类
 */
public class LoadingImageUtils {

    public static void glide(Context context, String url, ImageView imageView, boolean enableBitMap) {
        if (enableBitMap) {
            // With enableBitMap true the error image also serves as the placeholder during
            // loading; otherwise only the error image is set.
            Glide.with(context).load(Uri.parse(url)).error(R.drawable.icon_error_img).placeholder(R.drawable.icon_error_img).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
        } else {
            Glide.with(context).load(Uri.parse(url)).error(R.drawable.icon_error_img).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
        }
    }

    public static void glideCircle(Context context, String url, ImageView imageView) {
        // For avatars the head icon stands in both while loading and on failure, and a
        // GlideCircleTransform built on the ImageView's own context is applied to the result.
        Glide.with(context).load(Uri.parse(url)).error(R.drawable.icon_head).placeholder(R.drawable.icon_head).crossFade().transform(new GlideCircleTransform(imageView.getContext())).into(imageView);
    }


    public static void glide(Context context, String url, ImageView imageView, int imgId) {
        Glide.with(context).load(Uri.parse(url)).error(imgId).placeholder(imgId).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
    }

    public static void picasso(Context context, String url, ImageView imageView) {
        // Picasso is given the URL string directly, with an error image and no placeholder.
        Picasso.with(context).load(url).error(R.drawable.icon_error_img).into(imageView);
    }


    public static void picasso(Context context, String url, ImageView imageView, int imgId) {
        Picasso.with(context).load(url).error(imgId).into(imageView);
    }
}
