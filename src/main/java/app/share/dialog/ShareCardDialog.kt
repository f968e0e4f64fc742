package app.share.dialog

/**
 * The card image sheet that ShareCardFragment opens (ShareCardDialog.newInstance(artist, venue, brand))
 * is ShareDialog2: the same arguments, the card read from <external storage>/simul/<id>.jpg, sent to
 * WeChat or saved to the gallery.
 */
typealias ShareCardDialog = ShareDialog2
