/*
 * Packages a scheduler, a transport context and an event so that DefaultScheduler.a can run on
 * them as a SynchronizationGuard critical section.
 */
package transport.scheduling;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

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
    DefaultScheduler.a(scheduler, transportContext, event);
    return null;
  }
}
