/*
 * Part of the stand-in for the app's backend server (stubs.backend.BackendServer), for running and
 * testing the app here: the hook through which the stand-in pushes a notification to a device
 * (the GNC master node stand-in implements it; see BackendServer.setNotifier).
 * code: 1 PAYMENT_RECEIVED, 3 DEPOSIT; referenceOp: 1 direct transfer, 2 payment request,
 * 3 bank deposit (com.lanmeza.gnc.gpay.messages.ReferenceOpTypes).
 */
package stubs.backend;

public interface Notifier {
    void push(String deviceId, int code, String receiptNo, java.math.BigDecimal amount, long timestamp,
              String accountName, String referenceNo, byte referenceOp);
}
