/*
 * Checks the generated view binding for the main layout. Inflating maps each id to its view with
 * the expected nesting. Binding a tree that lacks a required view throws a NullPointerException
 * naming that view's resource id.
 */
package com.tordavex.finance

import android.view.LayoutInflater
import android.view.ViewGroup
import com.tordavex.finance.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class BindingTest : AppTest() {
    @Test
    fun inflateBindsEveryViewOfTheLayout() {
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(launch()))

        assertSame(binding.root.findViewById(R.id.webView), binding.webView)
        assertSame(binding.swipeRefreshLayout, binding.webView.parent)
        assertSame(binding.loadErrorRetryStatus, binding.loadErrorRetryCountdown.parent)
        assertSame(binding.loadErrorRetryStatus, binding.loadErrorRetrySpinner.parent)
        assertSame(binding.secureOverlay, binding.unlockButton.parent)
    }

    @Test
    fun bindNamesTheMissingView() {
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(launch()))
        (binding.webView.parent as ViewGroup).removeView(binding.webView)

        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(binding.root) }
        assertEquals("Missing required view with ID: com.tordavex.finance:id/webView", error.message)
    }
}
