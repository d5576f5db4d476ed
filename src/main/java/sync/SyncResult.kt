/*
 * What fetchCellphones hands to tasks.PagosTask kind 11: the account's phones, or null when the
 * phone was blocked or the request failed.
 */
package sync

import app.pagos.ui.CellPhone

class SyncResult(val devices: List<CellPhone>?)
