/*
 * Connects to a GNC server through GPayGncClient and turns the deposit and payment messages it
 * reports into a ShowNotificationActivity screen. activate parses a "host:port" string, then
 * creates and connects a client with this object as its listener. deactivate disconnects that
 * client. The client then calls on for each event; only the two received-message events do
 * anything, and log and error are ignored.
 */
package com.lanmeza.moh_elwaer.gpay.utils;

import android.content.Intent;
import android.os.Bundle;

import com.lanmeza.gnc.client.DepositReceivedMessage;
import com.lanmeza.gnc.client.GPayGncClient;
import com.lanmeza.gnc.client.PaymentReceivedMessage;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.moh_elwaer.gpay.GPayApplication;
import com.lanmeza.moh_elwaer.gpay.MainActivity;
import com.lanmeza.moh_elwaer.gpay.ShowNotificationActivity;

import java.io.IOException;
import java.text.DateFormat;

public class GNCManager implements FastFrpListener<GPayGncClient,GPayGncClient.Events> {
    private GPayGncClient gncClient;
    private String deviceId;

    public GNCManager(MainActivity context) throws IOException {
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void activate(String deviceId,String con){
        try {
            String [] params= con.split(":");
            String ip = params[0];
            int port=Integer.parseInt(params[1]);
            gncClient = new GPayGncClient(ip, port, deviceId, true, false);
            gncClient.setListener(this);
            gncClient.connect();

        } catch (Exception ex) {
            System.err.println("Error while trying to connect to GNC: ");
            ex.printStackTrace(System.err);
        }
    }

    public void deactivate(){
        if (gncClient!=null) {
            try {
                gncClient.disconnect();
                // Waits half a second after disconnecting before returning to the caller. The
                // gncClient reference is kept, so a later deactivate calls disconnect on the same
                // client again.
                Thread.sleep(500L);
            } catch (Exception ex) {
                System.err.println("Error while trying to disconnect from GNC: ");
                ex.printStackTrace(System.err);
            }
        }
    }

    @Override
    public void on(GPayGncClient source, GPayGncClient.Events event, Object data) {

        // One formatter and one intent are built per event. Events other than the two handled
        // below fall through the switch, so nothing is started for them.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM);
        Intent intent=new Intent(GPayApplication.getContext(),ShowNotificationActivity.class);
        switch (event) {
            case DEPOSIT_RECEIVED:
                DepositReceivedMessage dmsg = (DepositReceivedMessage) data;
                Bundle bundle = new Bundle();
                bundle.putString("type","Deposit Payment");
                // Every value goes in as a String, so the amount is stored as its text form. The
                // time uses a short date with a medium time.
                bundle.putString("amount", dmsg.amount+"");
                bundle.putString("time",df.format(dmsg.timestamp));
                bundle.putString("tid",dmsg.receiptNo);
                intent.putExtras(bundle);
                // The activity is started from the Context held in MainActivity.con, not from the
                // application context used to build the intent.
                MainActivity.con.startActivity(intent);
                break;
            case PAYMENT_RECEIVED:
                PaymentReceivedMessage pmsg = (PaymentReceivedMessage) data;
                Bundle bundle2 = new Bundle();
                bundle2.putString("type","Received Payment");
                bundle2.putString("amount", pmsg.amount+"");
                bundle2.putString("time",df.format(pmsg.timestamp));
                bundle2.putString("tid",pmsg.receiptNo);
                intent.putExtras(bundle2);
                MainActivity.con.startActivity(intent);
                break;
        }
    }

    @Override
    public void log(GPayGncClient source, LogType type, String message) {
    }

    @Override
    public void error(GPayGncClient source, String message, Throwable cause) {
    }
}
