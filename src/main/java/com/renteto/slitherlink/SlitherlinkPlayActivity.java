/*
 * Play screen that takes all its behaviour from GamePlayActivity unchanged.
 */
package com.renteto.slitherlink;

import com.renteto.slitherlink.common.GamePlayActivity;

public class SlitherlinkPlayActivity extends GamePlayActivity {
}
