/*
 * Common base for the connection screens, adding nothing to BaseFragment.
 */
package com.obmelio.jp.bleapp.view.connect;

import com.obmelio.jp.bleapp.view.BaseFragment;

public abstract class ConnectBaseFragment extends BaseFragment {
}
