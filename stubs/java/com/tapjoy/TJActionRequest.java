/* Stand-in for the Tapjoy SDK's action request (a purchase or reward request of an ad). */
package com.tapjoy;

public interface TJActionRequest {
    void completed();
}
