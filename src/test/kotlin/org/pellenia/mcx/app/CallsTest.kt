package org.pellenia.mcx.app

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertNull
import org.junit.Test
import org.pellenia.mcx.core.CallKind
import org.pellenia.mcx.core.Urgency

/** Group and private calls, PTT, emergencies and alerts, through the Home screen, with other users on plain clients. */
internal class CallsTest : AppTest() {

    @Test fun pttOnASelectedGroupThenAnotherTalkerThenBroadcast() {
        val carol = peer("carol", fireOps, command)
        signedIn()
        click("Command")
        waitUntil("Command selected for PTT") { compose.onAllNodesWithText("Command").fetchSemanticsNodes().size == 2 }
        press("Command")
        waitFor("Talk now", "Talking: You", "Group call")
        carol.call("alice talking") { it.groupUri == command && it.talker == alice }
        release("Talking")
        waitFor("Floor idle: press to talk")
        carol.call("idle floor") { it.talker == null }
        // Carol talks: the screen names her.
        carol.client.pushToTalk(true)
        waitFor("Talking: ***arol", "Listening")
        carol.client.pushToTalk(false)
        waitFor("Floor idle: press to talk")
        click("Leave")
        waitFor("Group call", gone = true)
        run { carol.client.leaveGroup() }
        // Broadcast PTT opens a broadcast call on the selected group.
        press("Broadcast")
        waitFor("Talk now", "Talking: You")
        waitUntil("the broadcast call shown") { compose.onAllNodesWithText("Broadcast").fetchSemanticsNodes().size == 2 }
        carol.call("broadcast") { it.kind == CallKind.Broadcast && it.talker == alice }
        release("Broadcast")
        carol.call("broadcast released") { it.talker == null }
    }

    @Test fun listenMuteSwitchToACallElsewhereAndLeaveTheGroup() {
        // Bob affiliates to every group of the setup, as the app does; the server keeps only his groups.
        val bob = peer("bob", fireOps, rescue, command)
        val carol = peer("carol", fireOps, command)
        signedIn()
        click("Command")
        // Carol's call reaches only the members affiliated when it starts.
        waitUntil("Alice affiliated to Command") { command in stands.mcx.affiliatedTo(alice) }
        carol.client.pushToTalk(true)
        run { carol.client.startGroupCall(command) }
        waitFor("Talking: ***arol", "Called by ***arol")
        assertNull("bob is no member of Command", bob.client.state.value.call)
        run { bob.client.startGroupCall(fireOps) }
        waitFor("Fire operations: call by ***")
        click("Switch")
        waitUntil("the Fire operations call") {
            compose.onAllNodes(hasText("Fire operations") and hasText("In the call")).fetchSemanticsNodes().isNotEmpty()
        }
        // Leaving the group leaves its call and stops listening to it.
        click("Leave group")
        waitFor("Leave group", gone = true)
        val switches = compose.onAllNodes(isToggleable())
        switches[0].assertIsOff()
        switches[0].performClick()
        waitUntil("listening again") { runCatching { switches[0].assertIsOn() }.isSuccess }
        switches[1].performClick()
        waitUntil("Rescue muted") { runCatching { switches[1].assertIsOff() }.isSuccess }
    }

    @Test fun privateCallSosWithItsCancelAndAnotherUsersAlertDismissed() {
        val bob = peer("bob", fireOps, rescue)
        signedIn()
        node("Call").performClick() // Bob (unit 12), the first of the people
        waitFor("Private call")
        bob.call("private call") { it.kind == CallKind.Private && it.groupUri == alice }
        click("Leave")
        bob.await("private call ended") { it.call == null }
        waitFor("Private call", gone = true)
        // SOS on the selected group (the first): an alert and an emergency call.
        click("SOS")
        waitFor("YOUR EMERGENCY in Fire operations since", part = true)
        waitFor("EMERGENCY Group call")
        bob.await("alice's alert") { s -> s.alerts.any { it.from == alice && it.active } }
        bob.call("emergency call") { it.urgency == Urgency.Emergency }
        click("Cancel emergency")
        waitFor("Your emergency in Fire operations ended at", part = true)
        bob.await("alert cancelled") { s -> s.alerts.none { it.from == alice && it.active } }
        click("Leave")
        waitFor("Group call", part = true, gone = true)
        run { bob.client.leaveGroup() }
        // Bob's alert on Rescue and his emergency call: Alice leaves the call, joins it again to respond, and
        // learns its urgency from the idle floor; then the alert is dismissed.
        run { bob.client.sendEmergencyAlert(rescue, true); bob.client.startGroupCall(rescue, urgency = Urgency.Emergency) }
        waitFor("EMERGENCY: *** in Rescue since", "EMERGENCY Group call", part = true)
        click("Leave")
        waitFor("EMERGENCY Group call", gone = true)
        click("Join to respond")
        waitFor("EMERGENCY Group call")
        click("Dismiss")
        waitFor("EMERGENCY: *** in Rescue since", part = true, gone = true)
    }

    private fun <T> run(block: suspend () -> T): T = kotlinx.coroutines.runBlocking { block() }
}
