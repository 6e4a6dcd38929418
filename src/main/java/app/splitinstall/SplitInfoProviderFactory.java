package app.splitinstall;

import android.content.Context;

import w7.x_2;

/**
 * {@link x_2} implementation to provide {@link SplitInstallInfoProvider}.
 */
public final class SplitInfoProviderFactory implements x_2 {

  /**
   * The provider of the {@link Context}.
   */
  private final x_2<Context> contextProvider;

  /**
   * Constructs the factory.
   */
  public SplitInfoProviderFactory(x_2<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Creates a {@link SplitInfoProviderFactory}.
   */
  public static SplitInfoProviderFactory create(x_2<Context> contextProvider) {
    return new SplitInfoProviderFactory(contextProvider);
  }

  /**
   * Each call asks the context provider again and builds a new SplitInstallInfoProvider, so
   * nothing is cached between calls.
   */
  @Override
  public final Object A() {
    Context context = this.contextProvider.A();
    return new SplitInstallInfoProvider(context);
  }
}
