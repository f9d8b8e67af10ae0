// Stand-in for Sun's JDK 6 JPEG codec (see JPEGCodec): the quality that JPEGImageEncoder writes at.
package com.sun.image.codec.jpeg;

public final class JPEGEncodeParam {

    float quality = 0.75f;

    // forceBaseline is not passed on: the javax.imageio writer has no such setting.
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
