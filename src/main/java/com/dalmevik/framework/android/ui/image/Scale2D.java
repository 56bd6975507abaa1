/*
 * Computes a uniform scale factor for drawing an image into a frame, either fitting it wholly
 * inside or making it cover the frame, with 1.0 on both axes as the identity. calculate rejects
 * any dimension that is zero or negative and returns a new Scale2D on each call.
 */
package com.dalmevik.framework.android.ui.image;

public class Scale2D {
    
    public enum ScaleType {
        NONE,
        ASPECT_FIT,
        ASPECT_FILL
    }
    
    public float x;
    
    public float y;
    
    public Scale2D() {
        x = 1.0f;
        y = 1.0f;
    }
    
    public Scale2D(float x, float y) {
        this.x = x;
        this.y = y;
    }
    
    public static Scale2D calculate(ScaleType type, float frameWidth, float frameHeight, float imageWidth, float imageHeight) {
        
        Scale2D result;

        // The checks come before any division, so no ratio can be infinite, zero or negative.
        if (frameWidth <= 0) {
            throw new IllegalArgumentException("Frame width must be greater than 0");
        }

        if (frameHeight <= 0) {
            throw new IllegalArgumentException("Frame height must be greater than 0");
        }

        if (imageWidth <= 0) {
            throw new IllegalArgumentException("Image width must be greater than 0");
        }
        
        if (imageHeight <= 0) {
            throw new IllegalArgumentException("Image height must be greater than 0");
        }
        
        switch (type) {
            case ASPECT_FIT:
                // Fit takes the smaller ratio: a 200x100 frame and a 400x400 image give 0.5 and
                // 0.25, so the scale is 0.25 and the image fits in 100x100.
                float scaleX = frameWidth / imageWidth;
                float scaleY = frameHeight / imageHeight;
                float scale = Math.min(scaleX,  scaleY);
                result = new Scale2D(scale, scale);
                break;
            case ASPECT_FILL:
                // Fill takes the larger ratio: the same sizes give 0.5, a 200x200 image that
                // covers the frame and overflows its height.
                scaleX = frameWidth / imageWidth;
                scaleY = frameHeight / imageHeight;
                scale = Math.max(scaleX, scaleY);
                result = new Scale2D(scale, scale);
                break;
            default:
                // NONE leaves the image unscaled at 1.0 on both axes.
                result = new Scale2D();
                break;
        }
        
        return result;
    }

}
