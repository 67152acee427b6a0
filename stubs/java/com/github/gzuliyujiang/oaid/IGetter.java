/*
 * Stand-in for the OAID library's IGetter (the library is served by no registry reachable here):
 * the callback that DeviceID.getByGms answers through.
 */
package com.github.gzuliyujiang.oaid;

public interface IGetter {
    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
