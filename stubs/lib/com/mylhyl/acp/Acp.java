// Stand-in for the Acp permission library: reports granted, or the list of permissions the app
// does not hold (showing the denied message); it raises no system prompt.
package com.mylhyl.acp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Acp {
    private final Context context;

    private Acp(Context context) {
        this.context = context;
    }

    public static Acp getInstance(Context context) {
        return new Acp(context);
    }

    public void request(AcpOptions options, AcpListener listener) {
        List<String> denied = new ArrayList<>();
        for (String permission : options.permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onGranted();
        } else {
            if (options.deniedMessage != null) {
                // A toast replaces the library's denied-message dialog.
                Toast.makeText(context, options.deniedMessage, Toast.LENGTH_SHORT).show();
            }
            listener.onDenied(denied);
        }
    }
}
