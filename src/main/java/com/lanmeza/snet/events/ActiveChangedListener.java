/*
 * Callback told which object's active flag changed and its new value.
 */
package com.lanmeza.snet.events;

public interface ActiveChangedListener {

    public void onActiveChanged(Object object, boolean active);
    
}
