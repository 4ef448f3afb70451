/*
 * The fragment methods that get page-view probes, keyed by name plus descriptor, and the app-side
 * class whose static probe methods are called. Each probe takes the fragment, the method's own
 * argument where it has one, and the auto-page flag.
 */
package com.ralvoro.plugin.ams

import static org.objectweb.asm.Opcodes.ALOAD
import static org.objectweb.asm.Opcodes.ICONST_0
import static org.objectweb.asm.Opcodes.ILOAD

class RalvoroHookConfig {

    static final String PAGE_VIEW_PROBE = 'com/analysys/allegro/PageViewProbe'

    static final Map<String, RalvoroMethodCell> FRAGMENT_METHODS = [
            'onResume()V'           : new RalvoroMethodCell(name: 'onResume', desc: '()V',
                    agentName: 'onFragmentResume', agentDesc: '(Ljava/lang/Object;Z)V',
                    paramsStart: 0, paramsCount: 2, opcodes: [ALOAD, ICONST_0]),
            'setUserVisibleHint(Z)V': new RalvoroMethodCell(name: 'setUserVisibleHint', desc: '(Z)V',
                    agentName: 'setFragmentUserVisibleHint', agentDesc: '(Ljava/lang/Object;ZZ)V',
                    paramsStart: 0, paramsCount: 3, opcodes: [ALOAD, ILOAD, ICONST_0]),
            'onHiddenChanged(Z)V'   : new RalvoroMethodCell(name: 'onHiddenChanged', desc: '(Z)V',
                    agentName: 'onFragmentHiddenChanged', agentDesc: '(Ljava/lang/Object;ZZ)V',
                    paramsStart: 0, paramsCount: 3, opcodes: [ALOAD, ILOAD, ICONST_0])
    ]
}
