/*
 * LoadBalancer.Helper base that forwards subchannel creation and each other overridden method to
 * delegate(), so a subclass can wrap an existing helper and override only the calls it needs to
 * change.
 */
package grpc.forwarding;

import common.ToStringUtil;

import io.grpc.LoadBalancer;

import java.util.concurrent.ScheduledExecutorService;

import rpc.ChannelLog;
import rpc.SyncContext;

/** Abstract class for load balancer helper. */
public abstract class ForwardingLoadBalancerHelper extends LoadBalancer.Helper {
  protected abstract LoadBalancer.Helper delegate();

  @Override
  public LoadBalancer.Subchannel createSubchannel(LoadBalancer.CreateSubchannelArgs args) {
    return delegate().createSubchannel(args);
  }

  @Override
  public ChannelLog b() {
    return delegate().b();
  }

  @Override
  public ScheduledExecutorService c() {
    return delegate().c();
  }

  @Override
  public SyncContext d() {
    return delegate().d();
  }

  @Override
  public void e() {
    delegate().e();
  }

  @Override
  public String toString() {
    // Names the delegate, so nested wrappers print as a chain.
    return ToStringUtil.toStringHelper(this).add("delegate", delegate()).toString();
  }
}
