/*
 * Scanner screen that inherits CaptureActivity's barcode capture behaviour unchanged.
 */
package personal.dayline

import com.journeyapps.barcodescanner.CaptureActivity

class PairingScannerActivity : CaptureActivity()
