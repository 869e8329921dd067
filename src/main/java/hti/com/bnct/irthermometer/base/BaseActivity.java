/*
 * Base class for activities that fixes a start-up order and offers shared dialog helpers. onCreate
 * first applies the keep-screen-on flag and creates a Handler that forwards messages to
 * onHandlerMessage. It then sets the subclass layout and calls on_init_view and then on_init_data,
 * so both can already use mHandler and find their views. The tip and show_message helpers wrap
 * DialogX tip and message dialogs.
 */
package hti.com.bnct.irthermometer.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnDialogButtonClickListener;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Bound to the looper of the thread that runs onCreate. Messages sent to it reach
     * onHandlerMessage.
     */
    protected Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init_window();
        init_handler();
        setContentView(on_activity_layout());
        on_init_view();
        on_init_data();
    }

    /**
     * Adds the flag before the layout is set. Nothing here clears it later.
     */
    private void init_window(){
        if(onKeepScreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void init_handler(){
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                onHandlerMessage(msg);
            }
        };
    }

    /**
     * Does nothing by default. Subclasses override it to act on mHandler messages.
     */
    protected void onHandlerMessage(Message msg) { }

    /**
     * Each helper has two overloads, one taking text and one taking a string resource id. The
     * success and failed variants choose the SUCCESS or ERROR type.
     */
    protected void tip_message(String message,WaitDialog.TYPE type){
        TipDialog.show(message,type);
    }

    protected void tip_message(int message,WaitDialog.TYPE type){
        TipDialog.show(message,type);
    }

    protected void tip_success(String message){
        tip_message(message,WaitDialog.TYPE.SUCCESS);
    }

    protected void tip_success(int message){
        tip_message(message,WaitDialog.TYPE.SUCCESS);
    }

    protected void tip_failed(String message){
        tip_message(message,WaitDialog.TYPE.ERROR);
    }

    protected void tip_failed(int message){
        tip_message(message,WaitDialog.TYPE.ERROR);
    }

    protected void show_message(String title,String message,String ok_content,OnDialogButtonClickListener ok_listener,String cancel_content,OnDialogButtonClickListener cancel_listener,boolean cancel){
        MessageDialog messageDialog = MessageDialog.build()
                .setTitle(title)
                .setMessage(message)
                .setOkButton(ok_content, ok_listener)
                .setCancelable(cancel);

        // A null or empty cancel text leaves the dialog with only the OK button.
        if (!TextUtils.isEmpty(cancel_content)) {
            messageDialog.setCancelButton(cancel_content, cancel_listener);
        }

        messageDialog.show();
    }

    protected void show_message(int title,int message,int ok_content,OnDialogButtonClickListener ok_listener,int cancel_content,OnDialogButtonClickListener cancel_listener,boolean cancel){
        MessageDialog messageDialog = MessageDialog.build()
                .setTitle(title)
                .setMessage(message)
                .setOkButton(ok_content, ok_listener)
                .setCancelable(cancel);

        // In the resource-id version, -1 means no cancel button.
        if (cancel_content != -1) {
            messageDialog.setCancelButton(cancel_content, cancel_listener);
        }

        messageDialog.show();
    }

    /**
     * Read once in onCreate to decide whether FLAG_KEEP_SCREEN_ON is added.
     */
    protected abstract boolean onKeepScreen();

    /**
     * Layout resource given to setContentView before on_init_view runs.
     */
    protected abstract int on_activity_layout();
    protected abstract void on_init_view();
    protected abstract void on_init_data();

}
