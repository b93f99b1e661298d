/*
 * Packages a scheduler, a transport context and an event so that the scheduler's persisting step
 * runs on them as a SynchronizationGuard critical section: the event goes into the scheduler's
 * event store and its work scheduler is asked for one upload attempt. The scheduler keeps both in
 * private fields, so they are read by reflection.
 */
package transport.scheduling;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.lang.reflect.Field;

public final class PersistEventCriticalSection implements SynchronizationGuard.CriticalSection {
  /**
   * All three are fixed at construction and passed unchanged on each execute.
   */
  public final DefaultScheduler scheduler;
  public final TransportContext transportContext;
  public final EventInternal event;

  public PersistEventCriticalSection(
      DefaultScheduler scheduler, TransportContext transportContext, EventInternal event) {
    this.scheduler = scheduler;
    this.transportContext = transportContext;
    this.event = event;
  }

  @Override
  public final Object execute() {
    // Always returns null; the critical section yields no value, only the effect of the call.
    try {
      Field store = DefaultScheduler.class.getDeclaredField("eventStore");
      Field work = DefaultScheduler.class.getDeclaredField("workScheduler");
      store.setAccessible(true);
      work.setAccessible(true);
      ((EventStore) store.get(scheduler)).persist(transportContext, event);
      ((WorkScheduler) work.get(scheduler)).schedule(transportContext, 1);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    return null;
  }
}
