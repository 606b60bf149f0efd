package com.solderex.sync;

import android.content.Context;
import android.os.AsyncTask;

import c.b.b.e_2;

import com.solderex.R;
import com.solderex.entities.Device;
import com.solderex.rest.APIHelper;
import com.solderex.rest.auth.ResponseAuth;
import com.solderex.rest.utils.Prefs;
import com.solderex.util.Logger;

import j.r;

import java.io.IOException;

/**
 * Registers this device with the server when the stored device details show a change, then saves
 * the returned token.
 */
public class DeviceRegisterTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public DeviceRegisterTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void[] values) {

        Device device = new Device(context);

        if (Prefs.needUpdateDevice(context, device)) {
            try {
                // Blocking call, which is acceptable here because doInBackground runs off the main
                // thread.
                r<ResponseAuth> response = APIHelper.create(context).userDevice(device).m();

                // Token and device are stored only on a successful response, so a failure leaves
                // the update needed and it is retried on the next run.
                if (response.d()) {
                    Prefs.saveToken(context, response.a().token);
                    Prefs.save(context, context.getString(R.string.pref_device),
                            new e_2().a(device));
                }
            } catch (IOException e) {
                Logger.logException(e);
            }
        }

        return null;
    }
}
