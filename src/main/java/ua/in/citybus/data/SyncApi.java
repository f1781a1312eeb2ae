package ua.in.citybus.data;

import d.b.i_2;

import h.c.l;

public interface SyncApi {

    /**
     * The response body is Void, so only the response status carries information.
     */
    @l("sync?v=120")
    i_2<h.v<Void>> sync();
}
