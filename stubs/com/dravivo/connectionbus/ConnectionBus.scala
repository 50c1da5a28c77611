// Stand-in for the host runtime's connection bus (com.dravivo.connectionbus.ConnectionBus), which
// the component runtime hands to the data storage; the project calls none of its members.
package com.dravivo.connectionbus

trait ConnectionBus
