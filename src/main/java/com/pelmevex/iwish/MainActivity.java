/*
 * Adds nothing to BaseActivity; @EActivity makes AndroidAnnotations generate the MainActivity_
 * subclass.
 */
package com.pelmevex.iwish;

import org.androidannotations.annotations.EActivity;

@EActivity
public class MainActivity extends BaseActivity {
}
