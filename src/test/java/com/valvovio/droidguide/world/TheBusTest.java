/*
 * Registers one Subscriber on TheBus and checks that every event is handled on the main thread,
 * whether it was posted from a worker thread or the main thread. The subscriber records each event
 * together with the thread that ran it. The main looper runs only when idle is called, so the test
 * can see which posts were delivered at once and which were queued.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TheBusTest {
  /**
   * One instance per test; register and unregister must receive the same object.
   */
  private final Subscriber subscriber = new Subscriber();

  public static class Subscriber {
    final List<String> events = new ArrayList<String>();
    final List<Thread> threads = new ArrayList<Thread>();

    @Subscribe
    public void onEvent(String event) {
      events.add(event);
      threads.add(Thread.currentThread());
    }
  }

  @After
  public void tearDown() {
    // Unregisters so that the shared bus keeps no subscriber from this test.
    TheBus.get().unregister(subscriber);
  }

  @Test
  public void eventsArriveOnTheMainThread() throws InterruptedException {
    TheBus.get().register(subscriber);

    Thread worker = new Thread(new Runnable() {
      @Override
      public void run() {
        TheBus.get().post("from worker");
        TheBus.postOnMainThread("from worker, to main");
      }
    });
    worker.start();
    // join ensures the worker's posts have been made before the check below.
    worker.join();
    // Posts made off the main thread wait for it.
    assertTrue(subscriber.events.isEmpty());

    // A post on the main thread is delivered at once; postOnMainThread waits its turn there.
    TheBus.get().post("from main");
    TheBus.postOnMainThread("from main, later");
    // Only "from main" has arrived. The worker's two posts and "from main, later" are still
    // queued.
    assertEquals(1, subscriber.events.size());

    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4, subscriber.events.size());
    assertTrue(subscriber.events.contains("from worker"));
    assertTrue(subscriber.events.contains("from worker, to main"));
    // "from main, later" was queued after the worker's posts, so it is expected last. The order of
    // the two worker events is left unchecked.
    assertEquals("from main, later", subscriber.events.get(3));
    for (Thread thread : subscriber.threads) {
      assertSame(Looper.getMainLooper().getThread(), thread);
    }
  }
}
