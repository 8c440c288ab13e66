/*
 * A fixed 32-slot ring buffer of key events. press and release enqueue a character with type 0 or
 * 1, and nextChar dequeues them in FIFO order, exposing each one's type through eventType. Every
 * method that touches the buffer is synchronized. hasEvent is kept equal to whether the queue
 * still holds events.
 */
package app.game;

import game.main.Mid;

/**
 * 按键事件队列：画布线程放入按下/松开，游戏线程逐个取出
 */
public final class KeyInput {

    public boolean hasEvent = false;
    // 最近取出的事件：0 按下，1 松开
    public int eventType = -100;

    private final char[] keys = new char[32];
    private final int[] types = new int[32];
    private int head = 0;
    private int count = 0;

    // letterTable：数字键的字母表（以 ^ 分隔），队列只传按键本身
    public KeyInput(String letterTable) {
    }

    public final synchronized void press(int keyCode) {
        add(keyCode, 0);
    }

    public final synchronized void release(int keyCode) {
        add(keyCode, 1);
    }

    // 负数键码经 Mid.keyToChar 映射，数字键、* 和 # 保持原样，其余忽略
    private void add(int keyCode, int type) {
        char key;
        if (keyCode < 0) {
            key = Mid.keyToChar(keyCode);
        } else if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#') {
            key = (char) keyCode;
        } else {
            return;
        }
        // When all 32 slots are full, new events are dropped and the queued ones are kept.
        if (count == keys.length) {
            return;
        }
        // The write slot wraps around the array: head 30 with count 5 writes to slot 3.
        int tail = (head + count) % keys.length;
        keys[tail] = key;
        types[tail] = type;
        count++;
        hasEvent = true;
    }

    // 取出下一个事件，并把它的类型写入 eventType
    public final synchronized char nextChar() {
        if (count == 0) {
            hasEvent = false;
            eventType = -100;
            // An empty queue yields char 0 and sets eventType to -100.
            return 0;
        }
        char key = keys[head];
        eventType = types[head];
        head = (head + 1) % keys.length;
        count--;
        hasEvent = count > 0;
        return key;
    }

    public final synchronized void reset() {
        // Discards all queued events; eventType keeps its last value.
        head = 0;
        count = 0;
        hasEvent = false;
    }
}
