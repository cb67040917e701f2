/*
 * Holds one coin balance as a long, which starts at 0 when built with no argument, with a getter,
 * a setter and a text form for logging.
 */
package com.IxmeRex.sdk_android.models;

public class CoinInfo {

    private long rfcoin = 0;

    public CoinInfo() {}

    public CoinInfo(long rfcoin) {
        this.rfcoin = rfcoin;
    }

    public long getRfcoin() {
        return rfcoin;
    }

    public void setRfcoin(long rfcoin) {
        this.rfcoin = rfcoin;
    }

    @Override
    public String toString() {
        return "CoinInfo{" +
                "rfcoin=" + rfcoin +
                '}';
    }
}
