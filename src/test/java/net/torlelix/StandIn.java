package net.torlelix;

import java.net.BindException;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.ShopServer;

/** Starts the shop servers' stand-in, waiting while another test run holds its ports. */
public final class StandIn {
    private StandIn() {
    }

    /** Points AppUtils at the stand-in's servers (api, files, renderhub), as the process start does. */
    public static void initAppUtils() {
        AppUtils.init("http://api.partnermall.example:4080", "http://file.partnermall.example:9999/", "device-1",
                null, "http://api.renderhub.example", "http://file.partnermall.example:9999", "http://file.partnermall.example:9999");
    }

    public static ShopServer start(int... ports) throws Exception {
        return start(Paths.get("stubs/shop-data.json"), ports);
    }

    public static ShopServer start(Path data, int... ports) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return ports.length == 0 ? ShopServer.start(data) : ShopServer.start(data, ports);
            } catch (BindException e) {
                if (i >= 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }
}
