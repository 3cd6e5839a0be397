/*
 * Runs a demo: a DataDistributer uses this object as its operator, with 5 workers and up to 10
 * buffered items per worker. It is fed 100 newly numbered strings each time its buffer empties,
 * and each is printed with the handling thread's id. main lets it run for a while, then issues
 * stop.
 */
package com.cyvaza.wireless.util.pool.distribute;

import com.cyvaza.wireless.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试例子
 *
 */
public class Test implements DataDistributerInterface<String> {
    private DataDistributer<String> server;
    private int itemNumber;


    public Test() {
        this.server = new DataDistributer<String>("test", this, 10, 5);
        server.start();
    }

    public void doWithList(List<String> list) {
        for (String s : list) {
            System.out.println("处理(" + Thread.currentThread().getId() + ")：" + s);
            Tools.sleep(Tools.Random(10L, 100L));
        }
    }

    public List<String> prepareDataList() {
        List<String> l = new ArrayList<String>(100);
        for (int i = 0; i < 100; i++) {
            l.add("item_" + Tools.formatNumberString(++itemNumber, 8));
        }
        return l;
    }

    public static void main(String[] args) {
        Test t = new Test();
        Tools.sleep(20000);
        t.server.stop();
        Tools.sleep(1000);
    }
}
