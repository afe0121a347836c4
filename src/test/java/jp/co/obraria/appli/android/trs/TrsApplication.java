package jp.co.obraria.appli.android.trs;

import jp.co.obraria.android.lib.social.Consts;

/** An application of one of the packages that Consts gives their own URL prefix. */
public class TrsApplication extends Consts {
}
