/*
 * Registers this device with the server on a background thread when its details differ from the
 * ones last stored. On success it saves the returned token and the device's JSON. That saved JSON
 * becomes the copy the next comparison uses.
 */
package com.solderex.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import com.solderex.R;
import com.solderex.entities.Device;
import com.solderex.rest.APIHelper;
import com.solderex.rest.auth.ResponseAuth;
import com.solderex.rest.utils.Prefs;
import com.solderex.util.Logger;

import retrofit2.Response;

import java.io.IOException;

public class DeviceRegisterTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public DeviceRegisterTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... values) {

        Device device = new Device(context);

        if (Prefs.needUpdateDevice(context, device)) {
            try {
                // execute is synchronous, which is allowed here because doInBackground runs off
                // the main thread.
                Response<ResponseAuth> response = APIHelper.create(context).userDevice(device).execute();

                // On a non-success response nothing is saved, so the next run sends the device
                // again.
                if (response.isSuccessful()) {
                    Prefs.saveToken(context, response.body().token);
                    Prefs.save(context, context.getString(R.string.pref_device_device),
                            new Gson().toJson(device));
                }
            } catch (IOException e) {
                Logger.logException(e);
            }
        }

        return null;
    }
}
