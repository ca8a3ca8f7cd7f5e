/*
 * Runs a form for reading and writing ten numbered debug flags through a root helper process
 * reached over a local socket. On creation a ReadThread binds a LocalServerSocket and tells the UI
 * thread to launch the helper under su with the socket name. The thread then accepts only a uid-0
 * peer and forwards each newline-terminated line to mHandler. There, parseAndDoCommand acts on the
 * first word. "connect" unlocks the fields, creates the WriteSender thread and requests a read.
 * "read" lines fill fields, and "close" or "force_close" stop sending. Outgoing commands go
 * through sendSocket, which posts them to WriteSender, so nothing is sent before the peer says
 * connect.
 */
package com.android.debugtool;

import android.app.Activity;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DebugTool extends Activity {
    /**
     * Assigned by ReadThread after a root peer is accepted and read on the UI thread; it stays
     * null until then, which onStop and askReadDataAndUpdateTable check.
     */
    private LocalSocket mSocket = null;
    private LocalServerSocket mServerSocket = null;
    /**
     * Non-null once started, so initAndStartSocketServer starts at most one reading thread per
     * activity instance.
     */
    private Thread mSocketServer = null;

    /**
     * Slots are indexed by Flags ordinal, and the same number is the index sent in write commands
     * and received in read replies.
     */
    private EditText[] mEditTexts = null;
    private Button mEnableButton = null;
    private TextView mStatusView = null;
    /**
     * Stays null until the peer's connect line runs initSenderHandler, and sendSocket drops every
     * message while it is null.
     */
    private WriteSender mSender = null;
    private HandlerThread mSenderThread = null;
    /**
     * Drives both the button label and whether the fields are editable, through
     * updateEnableButton.
     */
    private boolean mEnable = false;

    private final static String SERVER_IP = "127.0.0.1";
    private final static int SERVER_PORT = 61982;
    private final static String SERVER_NAME = "com.google.android.htc.debugtool";

    /**
     * Outgoing commands end in a newline, while incoming replies are compared without one because
     * readLine strips the terminator.
     */
    private final static String READ_STRING = "read\n";
    private final static String READ_ACK_STRING = "read";
    private final static String WRITE_STRING = "write";
    private final static String WRITE_SUCCESS_STRING = "write_success";
    private final static String READ_SUCCESS_STRING = "read_success";
    private final static String WRITE_ERROR_STRING = "write_error";
    private final static String READ_ERROR_STRING = "read_error";

    /**
     * This pair goes out as its own write command before the field values, and index FF lies
     * outside the field range 0 to 9.
     */
    private final static String MAGIC_INDEX = "FF";
    private final static String MAGIC_VALUE = "434F4E46";

    private final static String CLOSE_STRING = "close\n";
    private final static String FORCE_CLOSE_ACK_STRING = "force_close"; /* Something wrong, must close */
    private final static String CLOSE_ACK_STRING = "close";    /* NormalClose*/
    private final static String CONNECT_ACK_STRING = "connect";

    private final static String TAG = "DebugTool";
    private final static int READ_ID = Menu.FIRST;
    private final static int WRITE_ID = READ_ID + 1;

    /**
     * RECEIVE_DATA and CREATE_SERVER_OK are handled by mHandler and SEND_DATA by WriteSender, so
     * the codes only need to be distinct per handler.
     */
    private final static int SEND_DATA = 3;
    private final static int RECEIVE_DATA = 1;
    private final static int CREATE_SERVER_OK = 2;

    /**
     * Declaration order fixes both the array slot and the wire index, for example KITLIP is 1;
     * LAST_FLAG only supplies the count, 10.
     */
    enum Flags {
        DEBUG_METHOD, KITLIP, KITLNET_MASK, DRIVER_FLAG,
        LOCAL_ZONE, DEBUG_FLAGS, PWSAV_DISABLE, BL_FLAGS,
        RADIO_FLAGS, DRIVER_DISABLE, LAST_FLAG
    }

    /**
     * Created during construction on the main thread, so it runs on the UI looper and ReadThread's
     * messages reach the views on the UI thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case RECEIVE_DATA:  /* get control command*/
                parseAndDoCommand((String) msg.obj);
                break;
            case CREATE_SERVER_OK: /*create server, execute  debug_tool to connnect server*/
                try {
                    // Runs only after the server socket is bound, so the helper's connect cannot
                    // come before the name exists; failure to launch is only logged.
                    Runtime.getRuntime().exec(new String[] {"su", "0", "/system/bin/debug_tool", SERVER_NAME});
                } catch (Exception e) {
                    Log.w("Debugtool debug_tool falied", e);
                }
                break;
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.debug_tool);


        initViews();
        initAndStartSocketServer();
        // Fields stay locked until the peer sends connect.
        mEnable = false;
        initButtonCallback();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies mEnable to the button label and fields each time the activity returns to the
        // foreground.
        updateEnableButton();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a close command is queued; when the peer has not connected yet, mSender is null and
        // nothing is sent.
        if (mSocket != null) {
            stopSenderHandler();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the name for the next instance, and ends a ReadThread still waiting in accept.
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        if (true == result) {
            menu.add(0, READ_ID, 0, R.string.menu_read);
            menu.add(0, WRITE_ID, 0, R.string.menu_write);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case READ_ID:
            askReadDataAndUpdateTable();
            break;
        case WRITE_ID:
            readTableAndWriteData();
            break;
        default:
            Log.e("DebugToolThread", "Unexcepted menu id");
        }
        // Consumes the event for every id, including unknown ones.
        return true;
    }

    private void prepareForExit() {
        // close or force_close may come before connect, when there is no sender thread yet.
        Looper looper = (mSenderThread != null) ? mSenderThread.getLooper() : null;
        if (looper != null) {
            // Quitting the sender looper means WriteSender handles no further queued writes;
            // setEnable(false) then locks the fields.
            looper.quit();
        }
        setEnable(false);
    }

    private void initViews() {
        mStatusView = findViewById(R.id.status_id);
        mEnableButton = findViewById(R.id.enable);
        assert (mStatusView != null);
        // Sized by LAST_FLAG's ordinal, giving exactly one slot for each of the ten real flags.
        mEditTexts = new EditText[Flags.LAST_FLAG.ordinal()];
        mEditTexts[Flags.DEBUG_METHOD.ordinal()] = findViewById(R.id.debugmethod_id);
        mEditTexts[Flags.DEBUG_METHOD.ordinal()].setEnabled(false);

        mEditTexts[Flags.KITLIP.ordinal()] = findViewById(R.id.kitlip_id);
        mEditTexts[Flags.KITLNET_MASK.ordinal()] = findViewById(R.id.kitlnetmask_id);

        mEditTexts[Flags.DRIVER_FLAG.ordinal()] = findViewById(R.id.driverflag_id);
        mEditTexts[Flags.LOCAL_ZONE.ordinal()] = findViewById(R.id.localzone_id);
        mEditTexts[Flags.DEBUG_FLAGS.ordinal()] = findViewById(R.id.debugflags_id);
        mEditTexts[Flags.PWSAV_DISABLE.ordinal()] = findViewById(R.id.pwsavdisable_id);

        mEditTexts[Flags.BL_FLAGS.ordinal()] = findViewById(R.id.blflags_id);
        mEditTexts[Flags.RADIO_FLAGS.ordinal()] = findViewById(R.id.radioflags_id);
        mEditTexts[Flags.DRIVER_DISABLE.ordinal()] = findViewById(R.id.driverdisable_id);
    }

    private void initAndStartSocketServer() {
        if (mSocketServer == null) {
            mSocketServer = new ReadThread();
            mSocketServer.start();
        }
    }

    private void askReadDataAndUpdateTable() {
        if (mSocket != null) {
            // The peer's answer comes back as "read index value" lines, which parseAndDoCommand
            // places into the fields.
            sendSocket(SEND_DATA, READ_STRING);
        } else {
            if (mStatusView != null) {
                mStatusView.setText(R.string.debug_tool_status_read_error_text);
            }
        }
    }

    private boolean readTableAndWriteData() {
        String tempData = WRITE_STRING;
        // Builds "write FF 434F4E46\n" and queues it ahead of the field values.
        tempData += " " + MAGIC_INDEX + " " + MAGIC_VALUE;
        tempData += "\n";
        sendSocket(SEND_DATA, tempData);

        tempData = WRITE_STRING;
        // Empty fields are skipped, and the status shows the last empty index; for example "1" in
        // field 0, field 1 empty and "5" in field 2 send "write 0 1 2 5".
        for (int index = 0; index < mEditTexts.length; index++) {
            String tempValue = mEditTexts[index].getText().toString();
            if (tempValue.length() == 0) {
                mStatusView.setText("index:" + index + "\nhas no value");
            } else {
                tempData += " " + index + " " + tempValue;
            }
        }
        tempData += "\n";
        sendSocket(SEND_DATA, tempData);
        return true;
    }

    private void parseAndDoCommand(String command) {
        // Splits on single spaces; for example "read 3 0x10" calls updateToEditText("3", "0x10"),
        // and an empty line yields one empty word that matches nothing.
        String commands[] = command.split(" ");
        if (commands.length > 0) {
            Log.d("DebugToolThread", "get command:=" + commands[0] + "=");
            if (commands[0].equals(READ_ACK_STRING)) {
                updateToEditText(commands[1], commands[2]);
            } else if (commands[0].equals(WRITE_SUCCESS_STRING)) {
                mStatusView.setText(R.string.debug_tool_status_write_text);
            } else if (commands[0].equals(READ_SUCCESS_STRING)) {
                mStatusView.setText(R.string.debug_tool_status_read_text);
            } else if (commands[0].equals(WRITE_ERROR_STRING)) {
                mStatusView.setText(R.string.debug_tool_status_write_error_text);
            } else if (commands[0].equals(CONNECT_ACK_STRING)) {
                /* socket is connected */
               setEnable(true);
               // The sender must exist before askReadDataAndUpdateTable, because sendSocket drops
               // messages while mSender is null.
               initSenderHandler();
               askReadDataAndUpdateTable();
            } else if (commands[0].equals(READ_ERROR_STRING)) {
                mStatusView.setText(R.string.debug_tool_status_read_error_text);
            } else if (commands[0].equals(FORCE_CLOSE_ACK_STRING)) {
                /* Something is wrong, stop sending and show the error code. */
                prepareForExit();
                // The second word of a force_close line is shown to the user as the error code.
                mStatusView.setText(getString(R.string.debug_tool_status_connection_error_text) + " code:" + commands[1]);
            } else if (commands[0].equals(CLOSE_ACK_STRING)) {
                prepareForExit();
            } else {
                Log.e("DebugToolThread", "unknown command: "+ commands[0]);
            }
        }
    }

    private void updateToEditText(String index, String value) {
        // The index is parsed as a decimal number, the same numbering that readTableAndWriteData
        // sends.
        mEditTexts[Integer.parseInt(index)].setText(value);
    }

    private void initSenderHandler() {
        mSenderThread = new HandlerThread("SenderThread");
        mSenderThread.start();
        // HandlerThread.getLooper blocks until the new thread's looper is ready, and the socket
        // accepted at this moment is handed to the sender.
        mSender = new WriteSender(mSocket, mSenderThread.getLooper());
    }

    private void stopSenderHandler() {
        sendSocket(SEND_DATA, CLOSE_STRING);
    }

    private void sendSocket(int type, String message) {
        // There is no sender until the peer has sent connect; nothing is sent before that.
        if (mSender != null) {
            // Messages go into one queue on the sender thread, so writes leave in the order they
            // were posted.
            mSender.obtainMessage(type, message).sendToTarget();
        }
    }

    /**
     * Does the socket writes on its own HandlerThread so that blocking output stays off the UI
     * thread; it handles only SEND_DATA.
     */
    class WriteSender extends Handler implements Runnable {
        private LocalSocket mWriteSocket;

        public WriteSender(LocalSocket socket, Looper looper) {
            super(looper);
            if (socket != null) {
                mWriteSocket = socket;
            } else {
                Log.e("WriteSenderThread", "no socket error");
            }
        }

        public void run() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SEND_DATA:
                try {
                    String data = (String)msg.obj;
                    if (mWriteSocket != null && data.length() > 0) {
                        // Sends the string's bytes in the platform default charset with no extra
                        // framing, so each command carries its own newline.
                        mWriteSocket.getOutputStream().write(data.getBytes());
                    } else if (mWriteSocket == null){
                        Log.e("WriteSenderThread", "no socket");
                    } else {
                        Log.e("WriteSenderThread", "no data");
                    }
                } catch (IOException ex) {
                    Log.e("WriteSenderThread", ex.toString());
                }
                break;
            }
        }
    }

    public class ReadThread extends Thread {
        String command;
        @Override
        public final void run() {
            try {
                Log.d("ReadThread", "create socket server by name");
                // Binds the name in the abstract local namespace; an IOException here, for example
                // when the name is already bound, ends the thread with only a log entry.
                LocalServerSocket ss = new LocalServerSocket(SERVER_NAME);
                // Published so that onDestroy can close it and unblock a pending accept.
                mServerSocket = ss;
                mHandler.obtainMessage(CREATE_SERVER_OK, null).sendToTarget();
                Log.i("ReadThread", "Create Server Socket");
                // Blocks until a root peer connects.
                mSocket = acceptRootPeer(ss);
                Log.i("ReadThread", "Accpet");
                listeningSocket();
                // The server socket and the accepted socket are closed once listening ends; the
                // server socket is also closed at onDestroy.
                ss.close();
                mSocket.close();
            } catch (IOException ex) {
                Log.e("ReadThread", " bind server error: " + ex.toString());
            }
        }

        private LocalSocket acceptRootPeer(LocalServerSocket ss) throws IOException {
            while (true) {
                LocalSocket socket = ss.accept();
                int uid = socket.getPeerCredentials().getUid();
                // Only a uid-0 peer is kept; any other connection is closed and accept is called
                // again.
                if (uid == 0) {
                    return socket;
                }
                Log.w("ReadThread", "Reject connection from uid " + uid);
                socket.close();
            }
        }

        private void listeningSocket() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                boolean stop = false;
                while (!stop) {
                    command = in.readLine();
                    // A null line (the peer hung up) ends the loop and is not forwarded to the UI.
                    stop = (command == null);
                    if (command != null) {
                        // close must match the whole line, while force_close is matched on its
                        // first word because it carries a code; either line is still forwarded so
                        // the UI runs prepareForExit.
                        if (command.equals(CLOSE_ACK_STRING) || command.split(" ")[0].equals(FORCE_CLOSE_ACK_STRING)) {
                            in.close();
                            stop = true;
                        }
                        mHandler.obtainMessage(RECEIVE_DATA, command).sendToTarget();
                    }
                }
            } catch (IOException ex) {
                Log.e("ReadThread", " receive message error: " + ex.toString());
            }
        }
    }

    private void initButtonCallback() {
        dLog("if sendbutton: " + mEnableButton);
        if (mEnableButton != null) {
            dLog("setup onclicklistener");
            mEnableButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dLog("click : current state " + mEnable);
                    // Each click flips mEnable and launches a reboot with the matching oem
                    // argument under su, and the UI updates at once without waiting for the
                    // command.
                    if (true == mEnable) {
                        mEnable = false;
                        try {
                            Runtime.getRuntime().exec(new String[] {"su", "0", "/system/bin/reboot", "oem-02"});
                        } catch (Exception e) {
                            Log.w("Debugtool disable", e);
                        }
                    } else {
                        mEnable = true;
                        try {
                            Runtime.getRuntime().exec(new String[] {"su", "0", "/system/bin/reboot", "oem-01"});
                        } catch (Exception e) {
                            Log.w("Debugtool enable", e);
                        }
                    }
                    setEnable(mEnable);
                }
            });
        }
    }


    private void setEnable(boolean enable) {
        mEnable = enable;
        updateEnableButton();
    }

    private void updateEnableButton() {
        if (!mEnable) {
            // The label names the action the next click takes: "enable" while disabled, "disable"
            // while enabled.
            mEnableButton.setText(getString(R.string.enable));
        } else {
            mEnableButton.setText(getString(R.string.disable));
        }
        // Every field follows mEnable here, including the debug method field that initViews
        // disabled.
        for (int i =0; i < mEditTexts.length; i++) {
            mEditTexts[i].setEnabled(mEnable);
        }
    }

    /**
     * Debug entries under the activity's TAG, used by the button callback.
     */
    private void dLog(String msg) {
        Log.d(TAG, msg);
    }

    private void eLog(String msg) {
        Log.e(TAG, msg);
    }

}
