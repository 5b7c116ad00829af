/*
 * Holds the named map of HTTP commands that the gate servlet dispatches to, and adds built-in
 * compress and terminal commands when the injected map lacks them. setCommandMap must be called
 * before any lookup, because the other methods read the map without a null check.
 */
package corelogic.servlet;

import corelogic.servlet.command.CompressCommand;
import corelogic.servlet.command.InternalCommuncationCommand;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * {@literal <bean id="corelogic.httpCommandManager" class="corelogic.servlet.CommandManager"/>}<br>
 * {@literal    <property name="commandMap"/>} <br>
 * {@literal        <map key-type="java.lang.String" value-type="corelogic.servlet.HttpServletCommand">}<br>
 * {@literal        <map/>}<br>
 * {@literal    <property/>} <br>
 * {@literal <bean/>} <br>
 * <BR>
 * empty info 값으로 viewInfo 가 있음<BR>
 */
public class CommandManager {
    private Map<String, HttpServletCommand> commandMap;

    /**
     * Keeps the caller's map itself, so the two default entries are put into that map. An entry
     * already present under either key is left as configured, and a null map throws on the first
     * get.
     */
    public void setCommandMap(Map<String, HttpServletCommand> commandMap) {
        this.commandMap = commandMap;
        if (this.commandMap.get("comp") == null) {
            this.commandMap.put("comp", new CompressCommand());
        }
        
        if (this.commandMap.get("terminal") == null) {
            this.commandMap.put("terminal", new InternalCommuncationCommand());
        }
    }

    public HttpServletCommand[] getAllCommand() {
        Collection<HttpServletCommand> c = commandMap.values();
        return c.toArray(new HttpServletCommand[c.size()]);
    }

    public HttpServletCommand getCommand(String name) {
        return commandMap.get(name);
    }

    public String[] getAllCommandNames() {
        Set<String> keys = commandMap.keySet();
        return keys.toArray(new String[keys.size()]);
    }
}
