/*
 * Keeps an integer in an RMS record store named at construction, and open must be called first.
 * appendInt adds each value as a new 4-byte big-endian record and saveValue overwrites record ID
 * 1. loadValue reads every record into the static savedValue, so the record enumerated last wins.
 * Failures are printed, not thrown, and appendInt and saveValue do nothing while no store is open.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore {
    private String storeName; // 存储记录存储的名称
    private RecordStore store; // 记录存储对象
    /**
     * Static, so it is shared by every SaveStore and holds the value from the latest loadValue
     * call.
     */
    public static int savedValue = 0; // 一个整数，表示已保存的值

    public SaveStore(String name) {
        storeName = name; // 将传入的名称赋给存储记录存储的名称
    }

    // 开启记录存储
    public final void open() {
        try {
            // 创建或打开名为 storeName 的记录存储
            // true 如果该存储不存在，则创建它
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            e.printStackTrace();
            // With a null store, appendInt, saveValue and close return at once.
            store = null; // 如果发生异常，将记录存储对象置空
        }
    }

    // 在记录存储里追加一条包含指定整数的记录
    public final void appendInt(int n) {
        if (store == null) {
            return;
        }

        // 创建一个字节数组输出流对象 baos 来存储数据
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // 创建一个 DataOutputStream 对象 dos 来将数据写入字节数组输出流 baos
        final DataOutputStream dos = new DataOutputStream(baos);

        byte[] arr;
        try {
            // n 写入 dos
            dos.writeInt(n);

            // baos 写入 arr
            arr = baos.toByteArray();

            // 作为新记录添加到 store
            store.addRecord(arr, 0, arr.length);
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException | IOException ex) {
            // The two earlier catches take subclasses of RecordStoreException, so each failure is
            // printed once.
            ex.printStackTrace();
        }
    }

    // 用指定整数覆盖第 1 条记录
    public final void saveValue(int n) {
        // Record IDs start at 1, so this needs record 1 to exist, as when appendInt wrote the
        // first record of a new store. Otherwise setRecord throws a RecordStoreException that is
        // printed below.
        if (store == null) {
            return;
        }

        // 创建一个字节数组输出流对象 baos 来存储数据
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // 创建一个 DataOutputStream 对象 dos 来将数据写入字节数组输出流 baos
        final DataOutputStream dos = new DataOutputStream(baos);

        byte[] arr;
        try {
            // n 写入 dos
            dos.writeInt(n);

            // baos 写入 arr
            arr = baos.toByteArray();

            // 写入 store 通过覆盖现有记录
            store.setRecord(1, arr, 0, arr.length);
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException | IOException ex) {
            ex.printStackTrace();
        }
    }

    // 用来关闭记录存储
    public final void close() {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 这个方法用于读取所有存储的记录，savedValue 保留最后一条记录中的整数
    public final void loadValue() {
        // With no store opened, the call below throws and the catch prints it, leaving savedValue
        // unchanged.
        try {
            // No filter or comparator is given, so record order is left to the platform.
            // savedValue ends as whichever record comes last, not necessarily record 1.
            final RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                // 从记录存储中获取下一个记录的字节数据
                final ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                // 创建一个 DataInputStream 对象来读取这个字节数组。
                final DataInputStream dis = new DataInputStream(bais);
                // 从字节数组中读取一个 int 类型的数据
                SaveStore.savedValue = dis.readInt();
                // 关闭数据输入流以释放与之关联的资源。
                dis.close();
                // 关闭字节数组输入流以释放与之关联的资源。
                bais.close();
            }
            re.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取记录存储中的记录数量
    public final int getRecordCount() {
        int len = 0; // 记录数量初始化为0
        try {
            // 获取记录存储中的记录数量
            len = store.getNumRecords();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns 0 when the count cannot be read, including when open was never called or failed.
        return len;
    }
}
