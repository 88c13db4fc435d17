/*
 * LoadBalancer base that passes each overridden call straight to the instance from delegate();
 * subclasses change behaviour by overriding individual methods and calling super or the delegate.
 */
package grpc.forwarding;

import common.ToStringUtil;

import io.grpc.LoadBalancer;
import io.grpc.Status;

/** Abstract class forwarding every call to a delegate {@link LoadBalancer}. */
public abstract class ForwardingChannel extends LoadBalancer {
  /**
   * Looked up on every call, so it must not return null.
   */
  protected abstract LoadBalancer delegate();

  @Override
  public boolean b() {
    return delegate().b();
  }

  @Override
  public void handleNameResolutionError(Status shutdownNowStatus) {
    delegate().handleNameResolutionError(shutdownNowStatus);
  }

  @Override
  public void handleResolvedAddresses(ResolvedAddresses newState) {
    delegate().handleResolvedAddresses(newState);
  }

  @Override
  public void e() {
    delegate().e();
  }

  @Override
  public String toString() {
    return ToStringUtil.toStringHelper(this).add("delegate", delegate()).toString();
  }
}
