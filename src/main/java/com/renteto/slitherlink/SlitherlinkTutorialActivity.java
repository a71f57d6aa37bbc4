/*
 * Tutorial screen that takes all its behaviour from TutorialActivity unchanged.
 */
package com.renteto.slitherlink;

import com.renteto.slitherlink.common.TutorialActivity;

public class SlitherlinkTutorialActivity extends TutorialActivity {
}
