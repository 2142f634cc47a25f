package com.google.android.material.bottomsheet;

/** Stand-in for Material's bottom sheet: the framework's DialogFragment. */
@SuppressWarnings("deprecation")
public class BottomSheetDialogFragment extends android.app.DialogFragment {
}
