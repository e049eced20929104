/*
 * Callbacks a quest submission source uses to report errors, available question parameters and
 * server replies.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission.DataManager;

public interface Quest_Callback_Interface {
    void error(String errorMessage);

    void questionAvailable(String questionParams);

    void serverResponse(String msg);
}
