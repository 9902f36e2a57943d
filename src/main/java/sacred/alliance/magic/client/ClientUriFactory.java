package sacred.alliance.magic.client;

public class ClientUriFactory implements ClientFactory<String> {

	@Override
	public Client createClient(String t) {
		return null;
	}

}
