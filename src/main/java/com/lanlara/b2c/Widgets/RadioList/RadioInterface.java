/*
 * Callback that reports a chosen radio key and whether a touch chose it.
 */
package com.lanlara.b2c.Widgets.RadioList;

public interface RadioInterface
    {
    void selected(String buttonKey, boolean userTouch);
    }
