package net.torlelix;

import java.net.BindException;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.ShopServer;

/** Starts the shop servers' stand-in, waiting while another test run holds its ports. */
public final class StandIn {
    private StandIn() {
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
