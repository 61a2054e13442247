// Stand-in for zendesk.core.Identity of the Zendesk Support SDK (help centre), which no registry here
// serves: who the help centre's requests come from.
package zendesk.core;

public interface Identity {
}
