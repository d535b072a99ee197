// Stand-in for the sing-box Android library (libbox), which no registry serves: one DNS question
// of the core, keeping what the platform answers for the core that holds it.
package io.nekohasekai.libbox;

public final class ExchangeContext {
    String success;
    byte[] rawAnswer;
    int errorCode;
    int errno;
    Runnable cancel;

    public void success(String addresses) {
        success = addresses;
    }

    public void rawSuccess(byte[] answer) {
        rawAnswer = answer;
    }

    public void errorCode(int code) {
        errorCode = code;
    }

    public void errnoCode(int code) {
        errno = code;
    }

    public void onCancel(Runnable callback) {
        cancel = callback;
    }
}
