// Stand-in for the ImagePicker library (not served): shared picker settings and the result keys
// that ImageGridActivity answers with.
package com.lzy.imagepicker;

import com.lzy.imagepicker.loader.ImageLoader;

public class ImagePicker {

    public static final int RESULT_CODE_ITEMS = 100;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";

    private static ImagePicker instance;

    private ImageLoader imageLoader;
    private boolean showCamera;
    private boolean crop;
    private int selectLimit = 1;

    public static synchronized ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    /** Drops the settings of an earlier use. */
    public void clear() {
        imageLoader = null;
        showCamera = false;
        crop = false;
        selectLimit = 1;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /** Stored only: this stand-in has no camera. */
    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    /** Stored only: this stand-in returns the picked file uncropped. */
    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    /** Stored only: ImageGridActivity answers with the one file tapped. */
    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }
}
