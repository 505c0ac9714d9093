/*
 * Bridges the soft keyboard's input connection to the remote session by replaying edits through
 * the view's key and character methods. Composing text is forwarded while it is typed:
 * setComposingText sends only a one-character difference from composingText, and commitText erases
 * what was forwarded before sending the committed text. Batch-edit calls only record batchState,
 * which finishComposingText reads before calling setComposingActive(false) on the activity. The
 * edit methods also pass each call on to BaseInputConnection.
 */
package com.privitra;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputMethodManager;

final class RemoteInputConnection extends BaseInputConnection
{
    final AbstractRemoteView view;

    public RemoteInputConnection(AbstractRemoteView view, View targetView)
    {
        super(targetView, true);
        this.view = view;
        // Returned to the IME by getExtractedText whenever nothing is being composed.
        extractedText.text = ".";
    }

    private ExtractedText extractedText = new ExtractedText();

    /**
     * Text already forwarded to the remote side for the current composition; null when none is
     * pending.
     */
    private CharSequence composingText;

    //batch edit tracing: 0 none, 1 begun, 2 ended
    private int batchState = 0;

    /**
     * Each repeat sends key down, then key up, for the mapped key.
     */
    private void sendKeyRepeat(int key, int cnt)
    {
        for (int i = 0; i < cnt; i++)
        {
            this.view.onKeyDownRemote(this.view.mapKeyToRemote(key));
            this.view.onKeyUpRemote(this.view.mapKeyToRemote(key));
        }
    }

    public final boolean beginBatchEdit()
    {
        this.batchState = 1;
        return super.beginBatchEdit();
    }

    public final boolean commitText(CharSequence text, int newCursorPosition)
    {
        Log.d("REMOTE", "%%% commitText: " + text);
        if(text != null)
        {
            boolean isSpace = text.length() == 1 && text.charAt(0) == ' ';
            //do not send text if it is already sent.
            boolean textSent = this.composingText != null && this.composingText.toString().equals(text.toString());
            // E.g. composing "hel" already forwarded and commit "hello": three key-14 presses
            // erase it, then "hello" is sent. A commit equal to the composing text sends nothing,
            // except a single space, which is sent without erasing.
            if((!textSent) || isSpace)
            {
                //erase the composing text already sent to the remote side.
                if(!isSpace && this.composingText != null)
                {
                    int len = this.composingText.length();
                    for(int i = 0; i < len; i++)
                    {
                        this.view.sendKeyPress(14);
                    }
                }
                sendText(text);
            }
        }
        // Cleared on every commit, including null text, so the next composition is treated as new.
        this.composingText = null;
        return super.commitText(text, newCursorPosition);
    }

    private void sendText(CharSequence text)
    {
        int len = text.length();
        for(int i = 0; i < len; i++)
        {
            final char c = text.charAt(i);
            this.view.handleCharInput(c);
        }
    }

    /* deletes before the cursor with the DEL key and after it with the forward delete key
     */
    public final boolean deleteSurroundingText(final int lengthBefore, int lengthAfter)
    {
        // Zero or negative counts send no keys.
        if(lengthBefore > 0)
            sendKeyRepeat(KeyEvent.KEYCODE_DEL, lengthBefore);

        if(lengthAfter > 0)
            sendKeyRepeat(112/*delete*/, lengthAfter);

        return super.deleteSurroundingText(lengthBefore, lengthAfter);
    }

    public final boolean endBatchEdit()
    {
        this.batchState = 2;
        return super.endBatchEdit();
    }

    public final boolean finishComposingText()
    {
        // Composing mode is turned off unless a batch edit has begun without ending (state 1).
        if(this.batchState == 0 || 2 == this.batchState)
            this.view.remoteActivity.setComposingActive(false);

        if(this.composingText != null)
        {
            this.composingText = null;
        }

        // Reset even when composing mode was left on.
        this.batchState = 0;
        return super.finishComposingText();
    }

    public final int getCursorCapsMode(int reqModes)
    {
        // No caps mode is reported, so the IME gets no automatic capitalisation hint.
        return 0;
    }

    public final ExtractedText getExtractedText(ExtractedTextRequest request, int flags)
    {
        // During a composition the IME gets null instead of extracted text.
        return this.composingText == null? this.extractedText:null;
    }

    public final boolean performEditorAction(int editorAction)
    {
        //the DONE action hides the soft keyboard
        switch(editorAction)
        {
            case EditorInfo.IME_ACTION_DONE:
            {
                // Hides the keyboard using the remote view's window token, then the action is
                // still passed on.
                final InputMethodManager inputMethodManager = ((InputMethodManager)view.getContext().getSystemService("input_method"));
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        return super.performEditorAction(editorAction);
    }

    public final boolean reportFullscreenMode(boolean enabled)
    {
        // Reports true without calling the base class.
        return true;
    }

    public final boolean sendKeyEvent(KeyEvent event)
    {
        return super.sendKeyEvent(event);
    }

    public final boolean setComposingText(CharSequence text, int newCursorPosition)
    {
        //send only the difference to the previous composing text
        if(this.composingText != null)
        {
            int len1 = this.composingText.length();
            int len2 = text.length();
            // E.g. old "ca", new "cat": sends 't'; old "cat", new "ca": one key-14 press. Any
            // other change, such as a replaced word, is only printed, yet composingText still
            // takes the new text.
            if( (len1 + 1) == len2)
                this.view.handleCharInput(text.charAt(text.length() - 1));
            else if( (len1 - 1) == len2)
                this.view.sendKeyPress(14);
            else
                System.out.println("xxx old composing text:" + this.composingText + " new:" + text);
        }
        else
            sendText(text);
        this.composingText = text;
        return super.setComposingText(text, newCursorPosition);
    }
}
