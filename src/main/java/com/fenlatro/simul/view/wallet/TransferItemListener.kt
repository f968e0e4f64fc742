package com.fenlatro.simul.view.wallet

import app.wallet.adapter.TransferAdapter
import com.fenlatro.simul.model.Transfer

/**
 * Transfer rows are shown but have no click action.
 */
class TransferItemListener : TransferAdapter.OnTransferClickListener
{
  override fun onItemClick(position: Int, transfer: Transfer)
  {
    // Clicking a transfer item does nothing
  }
}
