package sollerix.toponavigator.maps.data.table;

public class Record
{
	private int score;
	private String label;
	
	public int getScore()
	{
		return score;
	}
	
	public String getLabel()
	{
		return label;
	}
}
