/*
 * One layout resource id, held as an Integer so it reads null until set.
 */
package com.norrilin.mobilesdk.detect;

/**
 * The layout the capture screens show as their final message.
 */
public class FinalDescriptor {

    private Integer idLayout;

    public Integer getIdLayout() {
        return idLayout;
    }

    public void setIdLayout(Integer idLayout) {
        this.idLayout = idLayout;
    }
}
