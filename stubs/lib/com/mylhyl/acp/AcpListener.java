// Stand-in for the Acp permission library: told whether the asked permissions are held.
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
