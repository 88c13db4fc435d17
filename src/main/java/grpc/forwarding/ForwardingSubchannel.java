/*
 * Subchannel base that forwards start and each other overridden method to delegate(), letting a
 * subclass wrap an existing subchannel and intercept only selected calls.
 */
package grpc.forwarding;

import common.ToStringUtil;

import io.grpc.EquivalentAddressGroup;
import io.grpc.LoadBalancer;

import java.util.List;

/** Abstract class for load balancer subchannels. */
public abstract class ForwardingSubchannel extends LoadBalancer.Subchannel {
  protected abstract LoadBalancer.Subchannel delegate();

  @Override
  public List<EquivalentAddressGroup> b() {
    return delegate().b();
  }

  @Override
  public Object d() {
    return delegate().d();
  }

  @Override
  public void e() {
    delegate().e();
  }

  @Override
  public void f() {
    delegate().f();
  }

  @Override
  public void start(LoadBalancer.SubchannelStateListener listener) {
    // The listener is handed over unchanged, so state updates reach it from the delegate.
    delegate().start(listener);
  }

  @Override
  public String toString() {
    return ToStringUtil.toStringHelper(this).add("delegate", delegate()).toString();
  }
}
