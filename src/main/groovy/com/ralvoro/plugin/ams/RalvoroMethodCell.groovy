/*
 * One configured fragment method: its name and descriptor, the probe method called for it, and the
 * load opcodes for the probe's arguments, one local slot per entry from paramsStart. The super call
 * uses the first paramsCount - 1 entries; the last entry is the auto-page flag constant.
 */
package com.ralvoro.plugin.ams

class RalvoroMethodCell {
    String name
    String desc
    String agentName
    String agentDesc
    int paramsStart
    int paramsCount
    List<Integer> opcodes
}
