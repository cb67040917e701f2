// Stand-in for the TikTok SDK's content event constants (a few ISO 4217 currencies).
package com.tiktok.appevents.contents;

public class TTContentsEventConstants {
    public enum Currency {
        USD, EUR, GBP, JPY, KRW, CNY, THB, IDR, BRL, VND
    }
}
