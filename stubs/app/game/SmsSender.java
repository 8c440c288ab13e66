package app.game;

/**
 * 替身（stand-in）：手机的短信通道，也就是商店和复活付费所走的运营商计费。
 * MicroEmulator 没有短信接口（WMA / JSR-120），这里不向任何地方发送：
 * send() 在“发送”结束后返回，isSent() 回答未付费（false）。
 * 只有测试自己调用 paidByTest(true) 才会回答已付费。
 */
public final class SmsSender {

    private static boolean paid = false;

    private boolean sent = false;

    public static SmsSender create() {
        return new SmsSender();
    }

    // 仅供测试：让之后的发送回答已付费
    public static void paidByTest(boolean value) {
        paid = value;
    }

    // 阻塞到“发送”结束
    public final void send(String address, String text) {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        sent = paid;
    }

    public final boolean isSent() {
        return sent;
    }
}
